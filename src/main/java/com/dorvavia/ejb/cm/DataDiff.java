package com.dorvavia.ejb.cm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the changes of rows keyed by some key, to be written to the
 * database as deletes, updates and inserts (in that order). A key is in at
 * most one of the three.
 */
public abstract class DataDiff {
    private final Set keysToDelete = new LinkedHashSet();

    private final Map entriesToUpdate = new LinkedHashMap();

    private final Map entriesToInsert = new LinkedHashMap();

    /**
     * Records a new value for a key.
     *
     * @param key the key of the row
     * @param newValue the new value, null to delete the row
     * @param alreadyExists true if the row exists in the database
     */
    protected void addDiffInternal(Object key, Object newValue, boolean alreadyExists) {
        if (newValue == null) {
            if (entriesToInsert.remove(key) == null) {
                entriesToUpdate.remove(key);
                keysToDelete.add(key);
            }
        } else if (entriesToInsert.containsKey(key)) {
            // not stored yet, whatever the caller believes
            entriesToInsert.put(key, newValue);
        } else if (keysToDelete.remove(key) || entriesToUpdate.containsKey(key)) {
            // the row is still in the database
            entriesToUpdate.put(key, newValue);
        } else if (alreadyExists) {
            entriesToUpdate.put(key, newValue);
        } else {
            entriesToInsert.put(key, newValue);
        }
    }

    /**
     * @return an iterator over the keys of the rows to delete.
     */
    public Iterator getKeysToDelete() {
        return keysToDelete.iterator();
    }

    /**
     * @return an iterator over the Map.Entry (key, new value) of the rows to update.
     */
    public Iterator getEntriesToUpdate() {
        return entriesToUpdate.entrySet().iterator();
    }

    /**
     * @return an iterator over the Map.Entry (key, value) of the rows to insert.
     */
    public Iterator getEntriesToInsert() {
        return entriesToInsert.entrySet().iterator();
    }

    public void clear() {
        keysToDelete.clear();
        entriesToUpdate.clear();
        entriesToInsert.clear();
    }

    public boolean isEmpty() {
        return keysToDelete.isEmpty() && entriesToUpdate.isEmpty() && entriesToInsert.isEmpty();
    }
}
