package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionedContentId;

/**
 * Sent when a tag has been set on, moved to or removed from a content. The content id carries the
 * version the tag now points at (-99 when removed); the previous version is -99 when the tag was not
 * set before.
 */
public class TagEvent extends Event {
    private final int tagId;

    private final int previousVersion;

    public TagEvent(VersionedContentId contentId, int tagId, int previousVersion) {
        super(contentId);
        this.tagId = tagId;
        this.previousVersion = previousVersion;
    }

    public int getTagId() {
        return tagId;
    }

    public int getPreviousVersion() {
        return previousVersion;
    }

    public String toString() {
        return "TagEvent(" + getContentId() + ", tag " + tagId + ", previous version "
                + previousVersion + ")";
    }
}
