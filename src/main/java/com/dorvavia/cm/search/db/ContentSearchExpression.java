package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;

/**
 * A search condition on content. It writes no SQL itself: before queries
 * are made, the transformer turns it into column conditions.
 */
public abstract class ContentSearchExpression extends SearchExpression {
    int sortOrder;

    /**
     * Returns the expression this condition stands for, by calling the
     * matching transformX method of <code>transformer</code>.
     */
    public abstract SearchExpression transform(Transformer transformer);

    /**
     * 0 no sorting, 2 ascending, other positive values descending.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isLeaf() {
        return true;
    }

    public boolean hasSortOrder() {
        return sortOrder > 0;
    }
}
