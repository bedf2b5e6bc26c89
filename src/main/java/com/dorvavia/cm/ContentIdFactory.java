package com.dorvavia.cm;

/**
 * Parses the parts of content id strings (see ContentId.getContentIdString()).
 */
public class ContentIdFactory {
    private static final int[] SYMBOLIC_VERSIONS = {
        VersionedContentId.META_DATA_VERSION,
        VersionedContentId.UNDEFINED_VERSION,
        VersionedContentId.UNVERSIONED_VERSION,
        VersionedContentId.LATEST,
        VersionedContentId.LATEST_COMMITTED,
        VersionedContentId.NEW_VERSION };

    /**
     * Parses a minor: a non-negative number, "UNDEFINED" (-1) or "NEW" (-2).
     *
     * @throws IllegalArgumentException if minorString can't be parsed.
     */
    public static int createMinor(String minorString) throws IllegalArgumentException {
        int minor;

        try {
            minor = Integer.parseInt(minorString);
            if (minor < 0) {
                throw new IllegalArgumentException("Illegal numeric minor value " + minorString);
            }
        } catch (NumberFormatException e) {
            if (minorString.equalsIgnoreCase(ContentId.minorString(-1))) {
                minor = -1;
            } else if (minorString.equalsIgnoreCase(ContentId.minorString(-2))) {
                minor = -2;
            } else {
                throw new IllegalArgumentException("Unparsable minor string " + minorString);
            }
        }

        return minor;
    }

    /**
     * Parses a version: a number, the name of a symbolic version or "TAG" followed by a tag id.
     *
     * @throws IllegalArgumentException if versionString can't be parsed.
     */
    public static int createVersion(String versionString) throws IllegalArgumentException {
        try {
            return Integer.parseInt(versionString);
        } catch (NumberFormatException e) {
            // not a number
        }

        for (int i = 0; i < SYMBOLIC_VERSIONS.length; i++) {
            if (versionString.equalsIgnoreCase(VersionedContentId.versionString(SYMBOLIC_VERSIONS[i]))) {
                return SYMBOLIC_VERSIONS[i];
            }
        }

        if (versionString.regionMatches(true, 0, "TAG", 0, 3)) {
            try {
                int tagId = Integer.parseInt(versionString.substring(3));

                if (tagId >= 0) {
                    return TagContentId.code(tagId);
                }
            } catch (NumberFormatException e) {
                // handled below
            }
        }

        throw new IllegalArgumentException("Unparsable version string " + versionString);
    }
}
