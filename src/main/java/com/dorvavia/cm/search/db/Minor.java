/*
 * Holds a search condition on the content minor number, compared by operator minorOp; its
 * transform method hands it to the Transformer.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;

/**
 * Content with a given minor.
 */
public class Minor extends ContentSearchExpression {
    public int minor;
    /**
     * An operator code from SearchExpression; 1 is =, so toString gives e.g. "minor = 5".
     */
    public int minorOp = 1;

    public Minor(int minor) {
        this.minor = minor;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformMinor(this);
    }

    public String toString() {
        return "minor " + operatorToString(minorOp) + " " + minor;
    }
}
