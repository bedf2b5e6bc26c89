package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;

import java.io.Serializable;

/**
 * Events read from the changelist, and the id to continue reading after.
 */
public class ChangelistResult implements Serializable {

    private final EventInfo[] events;

    private final EventId lastEventId;

    public ChangelistResult(EventInfo[] events, EventId lastEventId) {
        this.events = events;
        this.lastEventId = lastEventId;
    }

    public EventInfo[] getEvents() {
        return events;
    }

    /**
     * The id of the last event read, or the id read after if there was none.
     */
    public EventId getLastEventId() {
        return lastEventId;
    }
}
