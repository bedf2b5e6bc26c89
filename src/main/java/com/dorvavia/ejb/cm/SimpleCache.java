/*
 * Keeps a fixed number of key/value pairs in a direct-mapped array: each key hashes to one slot,
 * and a put into an occupied slot evicts what was there. A reverse map from value to key lets
 * getKey find the key a cached value was stored under.
 */
package com.dorvavia.ejb.cm;

import java.util.HashMap;
import java.util.Map;

public class SimpleCache {
    private final int size;
    private final CacheEntry[] cache;
    private final Map valueMap = new HashMap();

    public static final int DEFAULT_SIZE = 1024;

    public SimpleCache() {
        this(DEFAULT_SIZE);
    }

    public SimpleCache(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Illegal cache size: " + size);
        }

        this.size = size;
        cache = new CacheEntry[size];
    }
    
    public synchronized Object get(Object key) {
        CacheEntry entry = cache[index(key)];

        // Different keys can share a slot, so the stored key is compared before its value is
        // returned.
        if (entry != null && (entry.key == null ? key == null : entry.key.equals(key))) {
            return entry.value;
        } else {
            return null;
        }
    }

    public synchronized void put(Object key, Object value) {
        CacheEntry cacheEntry = cache[index(key)];
        
        cache[index(key)] = new CacheEntry(key, value);

        if (cacheEntry != null) {
          // Drops the evicted entry's reverse mapping so getKey no longer finds it.
          valueMap.remove(cacheEntry.value);
        }

        valueMap.put(value, key);
    }

    public synchronized Object getKey(Object value) {
        return valueMap.get(value);
    }

    public final int size() {
        return size;
    }

    private final int index(Object key) {
        int index;

        if (key == null) {
            index = 0;
        } else {
            // hashCode may be negative, so a negative remainder is shifted into range: a hashCode
            // of -7 with size 4 gives -3, then 1.
            index = key.hashCode() % size;

            if (index < 0) {
                index += size;
            }
        }

        return index;
    }

    private static class CacheEntry {
        public final Object key;
        public final Object value;

        public CacheEntry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    public synchronized void clear() {
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
        
        valueMap.clear();
    }        
}
