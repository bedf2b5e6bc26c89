package com.dorvavia.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A serializable iterator over a copy of the remaining elements of another
 * iterator (taken when constructed). A null iterator gives an empty one.
 */
public class SerializableIterator implements Iterator, Serializable {
    private final ArrayList elements = new ArrayList();
    private int next;

    public SerializableIterator(Iterator iterator) {
        if (iterator != null) {
            while (iterator.hasNext()) {
                elements.add(iterator.next());
            }
        }
    }

    public boolean hasNext() {
        return next < elements.size();
    }

    public Object next() {
        if (next >= elements.size()) {
            throw new NoSuchElementException();
        }
        return elements.get(next++);
    }
}
