package com.dorvavia.cm;

import java.io.Serializable;

/**
 * A tag of a content: the tag id and name, and the version the tag points at.
 */
public class TagInfo implements Serializable {
    /** The id of the default stage tag (the public view). */
    public static final Integer DEFAULT_STAGE_ID_INT = Integer.valueOf(1);

    /** The name of the default stage tag in the tagid table. */
    private static final String DEFAULT_STAGE_NAME = "public";

    private final int tagId;

    private final String tagName;

    private final int version;

    public TagInfo(int tagId, String tagName, int version) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.version = version;
    }

    public static TagInfo createDefaultStageTag(int version) {
        return new TagInfo(DEFAULT_STAGE_ID_INT.intValue(), DEFAULT_STAGE_NAME, version);
    }

    public int getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public int getVersion() {
        return version;
    }
}
