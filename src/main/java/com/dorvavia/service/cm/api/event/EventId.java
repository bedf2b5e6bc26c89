package com.dorvavia.service.cm.api.event;

import java.io.Serializable;

/**
 * Position of an event in the changelist.
 */
public interface EventId extends Serializable {

    long getId();
}
