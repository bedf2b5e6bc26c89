package com.dorvavia.cm.search.db.impl;

import com.dorvavia.cm.search.db.SearchExpression;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * The database side of a search: tables and keys, statement preparation
 * and execution.
 */
public interface QueryExecutor {
    /**
     * Called before each search.
     */
    void reset();

    /**
     * Returns a new table alias number.
     */
    int getNextTableId();

    /**
     * Returns the expression to use instead of <code>searchExpr</code>, or
     * null to drop it.
     */
    SearchExpression transform(SearchExpression searchExpr);

    /**
     * The columns of the id table of <code>query</code> that are selected.
     */
    List getSelectColumns(Query query);

    /**
     * Sort order of the selected columns: 0 none, 2 ascending, other
     * positive values descending.
     */
    int getSelectColumnsSortOrder();

    boolean doCountOnly();

    boolean countWithSubselect();

    boolean subselectNeedsName();

    boolean isJoinable(String leftTable, String rightTable);

    /**
     * The key columns of <code>table</code>.
     */
    List getKey(String table);

    /**
     * The columns of <code>left</code> that match the key columns of
     * <code>right</code> when <code>right</code> is joined to it.
     */
    List getJoinKey(String left, String right);

    PreparedStatement prepareStatement(String sql, SearchExpression.Limit limit)
        throws SQLException;

    /**
     * Runs the statement and returns the ids found, or a list holding the
     * count as an Integer when counting.
     */
    Collection executeQuery(PreparedStatement statement,
                            SearchExpression.Limit limit)
        throws SQLException;
}
