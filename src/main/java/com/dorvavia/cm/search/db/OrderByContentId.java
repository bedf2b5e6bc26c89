package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;

/**
 * Sorts the results by content id (major, minor, version). No condition.
 */
public class OrderByContentId extends ContentSearchExpression {

    public OrderByContentId(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns <code>expr</code> with its results sorted ascending by id.
     */
    public static SearchExpression ascending(SearchExpression expr) {
        return expr.and(new OrderByContentId(2));
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformOrderByContentId(this);
    }

    public String toString() {
        return "orderByContentId " + (getSortOrder() == 2 ? "ASC" : "DESC");
    }
}
