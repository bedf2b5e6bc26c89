/*
 * Value class wrapping a long event number. equals and hashCode use only that number, so two
 * instances with the same number are interchangeable as map keys.
 */
package com.dorvavia.service.cm.standard.event;

import com.dorvavia.service.cm.api.event.EventId;

/**
 * An event id: the event's number in the changelist.
 */
public class StdEventId implements EventId {

    private final long id;

    public StdEventId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof StdEventId && ((StdEventId) o).id == id;
    }

    public int hashCode() {
        // Same folding as Long.hashCode; for example, id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        return String.valueOf(id);
    }
}
