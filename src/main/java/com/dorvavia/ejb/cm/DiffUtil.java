package com.dorvavia.ejb.cm;

import com.dorvavia.common.lang.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares old and new states of names and maps.
 */
public class DiffUtil {

    /**
     * @return the names in oldNames that are not in newNames; never null.
     */
    public static String[] getRemoved(String[] oldNames, String[] newNames) {
        List removed = new ArrayList();

        if (oldNames != null) {
            Set kept = new HashSet();

            if (newNames != null) {
                kept.addAll(Arrays.asList(newNames));
            }
            for (int i = 0; i < oldNames.length; i++) {
                if (!kept.contains(oldNames[i])) {
                    removed.add(oldNames[i]);
                }
            }
        }
        return (String[]) removed.toArray(new String[removed.size()]);
    }

    /**
     * Compares two maps.
     *
     * @param compareValues if false, every entry of newMap counts as updated;
     *            if true, only those whose key is new or whose value differs
     */
    public static Diff diff(Map oldMap, Map newMap, boolean compareValues) {
        Diff diff = new Diff();

        for (Iterator i = oldMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            if (!newMap.containsKey(entry.getKey())) {
                diff.removed.put(entry.getKey(), entry.getValue());
            }
        }
        for (Iterator i = newMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            if (!compareValues || !oldMap.containsKey(entry.getKey())
                    || !ObjectUtil.equals(oldMap.get(entry.getKey()), entry.getValue())) {
                diff.updated.put(entry.getKey(), entry.getValue());
            }
        }
        return diff;
    }

    /**
     * The result of {@link DiffUtil#diff}.
     */
    public static class Diff {
        /** The old entries whose keys are not in the new map. */
        public Map removed = new HashMap();

        /** The new entries that are added or changed. */
        public Map updated = new HashMap();

        public boolean hasDiff() {
            return !removed.isEmpty() || !updated.isEmpty();
        }
    }
}
