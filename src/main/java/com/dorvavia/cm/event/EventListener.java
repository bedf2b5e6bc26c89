/*
 * Implementations receive content events of any Event subclass through onEvent.
 */
package com.dorvavia.cm.event;

/**
 * Receives content events.
 */
public interface EventListener extends java.util.EventListener {

    void onEvent(Event event);
}
