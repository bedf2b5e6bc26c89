package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;

import java.util.Arrays;

/**
 * Content of a major, or of one of several majors.
 */
public class Major extends ContentSearchExpression {
    /** The major, or -1 when <code>majors</code> holds the majors. */
    public int major;
    public int[] majors;
    public int majorOp = 1;

    public Major(int major) {
        this.major = major;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformMajor(this);
    }

    public String toString() {
        if (major == -1) {
            return "major IN " + Arrays.toString(majors);
        }
        return "major " + operatorToString(majorOp) + " " + major;
    }
}
