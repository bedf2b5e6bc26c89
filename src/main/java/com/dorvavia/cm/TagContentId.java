package com.dorvavia.cm;

/**
 * Identifies the version of a content that a tag or branch points at. The tag id is carried in the
 * version as a tag version: code(tagId) is the version, code(version) the tag id.
 */
public class TagContentId extends VersionedContentId {

    public TagContentId(int major, int minor, int tagId) {
        super(major, minor, code(tagId));
    }

    public TagContentId(VersionedContentId contentId, int tagId) {
        this(contentId.getMajor(), contentId.getMinor(), tagId);
    }

    /**
     * Creates the TagContentId for an id whose version is a tag version.
     */
    public TagContentId(VersionedContentId contentId) {
        this(contentId.getMajor(), contentId.getMinor(), code(contentId.getVersion()));
    }

    public int getTagId() {
        return code(getVersion());
    }

    /**
     * Returns a plain VersionedContentId with the tag version.
     */
    public VersionedContentId encodeAsVersionedId() {
        return new VersionedContentId(getMajor(), getMinor(), getVersion());
    }

    /**
     * True for versions that encode a tag id. Tag versions lie below all other symbolic versions.
     */
    public static boolean isTagVersion(int version) {
        return version <= -1000;
    }

    /**
     * Maps a tag id to its tag version and a tag version back to its tag id.
     */
    public static int code(int value) {
        return -1000 - value;
    }

    public String toString() {
        return "TagContentId(" + getContentIdString() + ")";
    }
}
