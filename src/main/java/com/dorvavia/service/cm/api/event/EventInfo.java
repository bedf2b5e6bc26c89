package com.dorvavia.service.cm.api.event;

import com.dorvavia.service.cm.api.ContentId;

import java.io.Serializable;

/**
 * A change to a content, as recorded in the changelist.
 */
public interface EventInfo extends Serializable {

    EventId getEventId();

    int getEventType();

    int getView();

    ContentId getContentId();

    long getVersion();

    long getTimestamp();
}
