package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.event.EventId;

import java.io.Serializable;

/**
 * The range of events the changelist holds; null ids when it is empty.
 */
public class ChangelistMetadata implements Serializable {

    private final EventId firstEventId;

    private final EventId lastEventId;

    public ChangelistMetadata(EventId firstEventId, EventId lastEventId) {
        this.firstEventId = firstEventId;
        this.lastEventId = lastEventId;
    }

    public EventId getFirstEventId() {
        return firstEventId;
    }

    public EventId getLastEventId() {
        return lastEventId;
    }
}
