package com.dorvavia.cm;

/**
 * Identifies a version of a content. The primary key of the content entities.
 * 
 * Versions >= 0 are real versions; negative versions are symbolic and resolved by the server, except
 * META_DATA_VERSION, which names the meta data of the content. Tag versions (see TagContentId) are
 * symbolic as well.
 */
public class VersionedContentId extends ContentId {
    public static final int META_DATA_VERSION = -1;

    public static final int UNDEFINED_VERSION = -2;

    public static final int UNVERSIONED_VERSION = -6;

    public static final int LATEST = -7;

    public static final int LATEST_COMMITTED = -8;

    public static final int NEW_VERSION = -999;

    public static final VersionedContentId UNDEFINED_VERSIONEDCONTENTID =
        new VersionedContentId(-1, -1, UNDEFINED_VERSION);

    private final int version;

    public VersionedContentId(int major, int minor, int version) {
        super(major, minor);
        this.version = version;
    }

    /**
     * Copies major and minor of contentId; the result is a plain VersionedContentId.
     */
    public VersionedContentId(ContentId contentId, int version) {
        this(contentId.getMajor(), contentId.getMinor(), version);
    }

    public int getVersion() {
        return version;
    }

    /**
     * A plain VersionedContentId is on no particular branch (-1).
     */
    public int getBranch() {
        return -1;
    }

    /**
     * True for symbolic versions, which must be resolved before use. The meta data version is not
     * symbolic.
     */
    public boolean isSymbolicId() {
        return version < 0 && version != META_DATA_VERSION;
    }

    /**
     * Returns the version-less id.
     */
    public ContentId getContentId() {
        return new ContentId(this);
    }

    public VersionedContentId getOtherVersionId(int version) {
        if (version == getVersion()) {
            return this;
        }

        return new VersionedContentId(this, version);
    }

    public VersionedContentId getMetaDataVersionId() {
        return getOtherVersionId(META_DATA_VERSION);
    }

    public VersionedContentId getLatestCommittedVersionId() {
        return getOtherVersionId(LATEST_COMMITTED);
    }

    /**
     * The id as "major.minor.version"; parsed back by ServerContentIdFactory.
     */
    public String getContentIdString() {
        return super.getContentIdString() + '.' + versionString(version);
    }

    /**
     * The inverse of ContentIdFactory.createVersion: symbolic versions by name, tag versions as
     * "TAG" followed by the tag id, everything else as a number.
     */
    public static String versionString(int version) {
        if (TagContentId.isTagVersion(version)) {
            return "TAG" + TagContentId.code(version);
        }

        switch (version) {
        case META_DATA_VERSION:
            return "META_DATA_VERSION";

        case UNDEFINED_VERSION:
            return "UNDEFINED_VERSION";

        case UNVERSIONED_VERSION:
            return "UNVERSIONED_VERSION";

        case LATEST:
            return "LATEST";

        case LATEST_COMMITTED:
            return "LATEST_COMMITTED";

        case NEW_VERSION:
            return "NEW_VERSION";

        default:
            return Integer.toString(version);
        }
    }

    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        VersionedContentId other = (VersionedContentId) o;

        return other.version == version && other.getBranch() == getBranch();
    }

    public int hashCode() {
        return 31 * (31 * super.hashCode() + version) + getBranch();
    }

    public String toString() {
        return "VersionedContentId(" + getContentIdString() + ")";
    }
}
