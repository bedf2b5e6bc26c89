package com.dorvavia.cm;

import java.io.Serializable;

/**
 * Identifies a content by its major and minor, without a version.
 * 
 * Equality is class-exact: a ContentId never equals an instance of a subclass.
 */
public class ContentId implements Serializable {
    private final int major;

    private final int minor;

    public ContentId(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Copies major and minor of another id, dropping any version.
     */
    public ContentId(ContentId contentId) {
        this(contentId.getMajor(), contentId.getMinor());
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * A plain ContentId has the undefined version (-2).
     */
    public int getVersion() {
        return VersionedContentId.UNDEFINED_VERSION;
    }

    /**
     * Returns this id with another version; this id itself for the undefined version.
     */
    public ContentId getOtherVersionId(int version) {
        if (version == getVersion()) {
            return this;
        }

        return new VersionedContentId(this, version);
    }

    public VersionedContentId getMetaDataVersionId() {
        return new VersionedContentId(this, VersionedContentId.META_DATA_VERSION);
    }

    public VersionedContentId getLatestCommittedVersionId() {
        return new VersionedContentId(this, VersionedContentId.LATEST_COMMITTED);
    }

    /**
     * Returns the id of the version that the default stage tag (the public view) points at.
     */
    public VersionedContentId getDefaultStageVersionId() {
        return new TagContentId(getMajor(), getMinor(), TagInfo.DEFAULT_STAGE_ID_INT.intValue());
    }

    /**
     * True if other has the same major and minor; false for null.
     */
    public boolean equalsIgnoreVersion(ContentId other) {
        return other != null && other.getMajor() == major && other.getMinor() == minor;
    }

    /**
     * The id as "major.minor"; parsed back by ServerContentIdFactory.
     */
    public String getContentIdString() {
        return majorString(major) + '.' + minorString(minor);
    }

    /**
     * The inverse of ServerContentIdFactory.createMajor: -1 is "UNDEFINED".
     */
    public static String majorString(int major) {
        if (major == -1) {
            return "UNDEFINED";
        }

        return Integer.toString(major);
    }

    /**
     * The inverse of ContentIdFactory.createMinor: -1 is "UNDEFINED", -2 (a new minor) is "NEW".
     */
    public static String minorString(int minor) {
        switch (minor) {
        case -1:
            return "UNDEFINED";

        case -2:
            return "NEW";

        default:
            return Integer.toString(minor);
        }
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        ContentId other = (ContentId) o;

        return other.major == major && other.minor == minor;
    }

    public int hashCode() {
        return 31 * major + minor;
    }

    public String toString() {
        return "ContentId(" + getContentIdString() + ")";
    }
}
