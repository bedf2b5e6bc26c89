package com.dorvavia.cm.event;

import com.dorvavia.cm.client.CMException;

/**
 * Thrown when an event can not be sent.
 */
public class EventException extends CMException {

    public EventException(String message, Throwable cause) {
        super(message, cause);
    }
}
