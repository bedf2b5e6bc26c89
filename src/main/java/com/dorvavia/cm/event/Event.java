package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionedContentId;

import java.io.Serializable;

/**
 * An event about a content, published to the event topic.
 */
public abstract class Event implements Serializable {
    private final VersionedContentId contentId;

    protected Event(VersionedContentId contentId) {
        this.contentId = contentId;
    }

    /**
     * The content (version) the event is about.
     */
    public VersionedContentId getContentId() {
        return contentId;
    }

    public String toString() {
        return getClass().getName() + "(" + contentId + ")";
    }
}
