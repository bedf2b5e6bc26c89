/*
 * Helpers for equality and ordering of two objects that treat null as a value.
 */
package com.dorvavia.common.lang;

public class ObjectUtil
{
    public static boolean equals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Compares two Comparables; null sorts before everything else.
     */
    public static int compare(Object a, Object b)
    {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        // Both are non-null here, so a must be Comparable or a ClassCastException follows; e.g.
        // compare(null, 3) gives -1.
        return ((Comparable) a).compareTo(b);
    }
}
