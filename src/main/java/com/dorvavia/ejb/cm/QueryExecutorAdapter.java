package com.dorvavia.ejb.cm;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.impl.Query;
import com.dorvavia.cm.search.db.impl.QueryExecutor;

import java.util.List;

/**
 *
 * An abstract adapter class for the QueryExecutor interface. By extending this
 * class, only the buildQuery method and those methods you wish to no longer be
 * defaults must be implemented.
 *
 */
public abstract class QueryExecutorAdapter implements QueryExecutor {
    // The next tableId to hand out. It is used to give a unique tableId
    // to the relation tables when a SearchExpression is made into a query.
    private int nextTableId;

     /**
      * This is a chance for the QueryExecutor to reset itself between
      * queries. The nextTableId is reset to 0.
      */
    public void reset() {
        // Table ids restart at 0 after a reset, so they are unique only within one query.
        nextTableId = 0;
    }

    /**
     * A simple unique id supplier used to keep track of the table ids used
     * by the query executor when generating complex queries. Note that the
     * value of the id has no bearing on the index of the table in a query.
     *
     * @return an id for a transformed SearchExpression
     */
    public synchronized int getNextTableId() {
        // Post-increment: after reset the calls return 0, 1, 2 and so on. Synchronized so
        // concurrent callers never receive the same id.
        return nextTableId++;
    }

    /**
     * The default implementation of this method returns the search expression
     * unaltered. If special processing is required prior to building the query
     * then that processing should be performed on the expression and the result
     * returned. This processing can include the replacement of fields with
     * simpler and more database friendly fields such as converting a range
     * search of enumerated values into a series of or searches.
     *
     * @param searchExpr
     *            The SearchExpression to transform
     * @return the new SearchExpression
     */
    public SearchExpression transform(SearchExpression searchExpr) {
        return searchExpr;
    }

    /**
     * Unless overridden, the key columns of the ID table are selected.
     *
     * @param query
     *            the Query being executed
     *
     */
    public List getSelectColumns(Query query) {
        // Selects the key columns of the query's id table.
        return query.getIdTable().getKey();
    }

    /**
     * By default we sort by the first returned column.
     *
     * @return 0
     */
    public int getSelectColumnsSortOrder() {
        // 0 is the index of the first select column.
        return 0;
    }

    /**
     * By default we want the ids returned meaning doCountOnly is
     * set to false.
     *
     * @return false
     */
    public boolean doCountOnly() {
        // Returns ids rather than only a count.
        return false;
    }

    /**
     * By default all counts are done using subselects.
     *
     * @return true
     */
    public boolean countWithSubselect() {
        return true;
    }

}
