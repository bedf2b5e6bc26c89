/*
 * Immutable record of one event: its id, an int type and view, the content concerned with a
 * version number, and a timestamp. All values are returned exactly as passed.
 */
package com.dorvavia.service.cm.standard.event;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;

public class StdEventInfo implements EventInfo {

    private final EventId eventId;

    private final int eventType;

    private final int view;

    private final ContentId contentId;

    /**
     * contentId is a plain ContentId, so the version is carried in this separate field.
     */
    private final long version;

    private final long timestamp;

    /**
     * No argument is checked; eventType and view are stored as opaque ints.
     */
    public StdEventInfo(EventId eventId, int eventType, int view, ContentId contentId, long version,
            long timestamp) {
        this.eventId = eventId;
        this.eventType = eventType;
        this.view = view;
        this.contentId = contentId;
        this.version = version;
        this.timestamp = timestamp;
    }

    public EventId getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getView() {
        return view;
    }

    public ContentId getContentId() {
        return contentId;
    }

    public long getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
