/*
 * Turns a SearchExpression tree into SQL, runs it through a QueryExecutor and returns the
 * collected rows or counts. prepareQueries must run first: it resets state, lets the executor
 * rewrite the tree, strips a top Limit node and walks the tree bottom-up. During that walk it
 * joins or merges the children's Query objects and records in the queries map each node that one
 * SELECT can answer. executeQueries walks the same tree: a mapped node becomes one statement, two
 * mapped children under operator 10 become one UNION statement, and any other node is run per
 * child with the results combined in memory. Placeholder values are bound by a left-to-right leaf
 * walk that advances the shared nextValueId counter in the order the WHERE clause was rendered.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.impl.Query;
import com.dorvavia.cm.search.db.impl.QueryExecutor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryHandler {
    protected final static String CLASS = QueryHandler.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Maps each expression node that one SELECT can answer to its Query; a node missing from the
     * map is executed through its children instead.
     */
    private HashMap queries;
    /**
     * Next 1-based PreparedStatement parameter index; setValues advances it, and each successful
     * execution puts it back to 1 so the next statement starts at its first parameter.
     */
    private int nextValueId;
    private SearchExpression topNode;
    private QueryExecutor executor;
    /**
     * Limit node taken off the top of the tree and passed to every prepareStatement and
     * executeQuery call; null when the transformed tree has no Limit at its root.
     */
    private SearchExpression.Limit limit;

    public QueryHandler(QueryExecutor executor) {
        this.executor = executor;
    }

    /**
     * Must run before a new tree is prepared, since otherwise the queries map would still hold
     * entries for the previous tree's nodes.
     */
    protected void reset() {
        queries = new HashMap();
        nextValueId = 1;
        limit = null;
        executor.reset();
    }

    /**
     * The limit is unwrapped after transformation, so only a Limit at the root of the transformed
     * tree is kept, and its left child becomes the tree that is queried.
     */
    public void prepareQueries(SearchExpression searchExpr) {
        reset();
        topNode = transformInternal(searchExpr);

        if (topNode instanceof SearchExpression.Limit) {
            limit = (SearchExpression.Limit)topNode;

            topNode = topNode.getLeft();
        }

        addQueries(topNode);
    }
    
    public SearchExpression getSearchExpression() {
        return topNode;
    }

    /**
     * Runs the tree stored by the last prepareQueries call, which is also the only place the
     * queries map is filled.
     */
    public Collection executeQueries()
        throws SQLException
    {
        return executeQueries(topNode);
    }

    /**
     * Returns null for a null node. A node with a mapped Query is run as one statement; otherwise
     * its children decide between a database UNION and two separate executions combined here.
     */
    protected Collection executeQueries(SearchExpression searchExpr)
        throws SQLException
    {
        Collection result = null;

        if (searchExpr != null) {
            Query query = (Query)queries.get(searchExpr);
            if (query != null) {
                StringBuffer sql = new StringBuffer();
                ArrayList orderByCols = new ArrayList();

                // In count mode with subselect support the whole SELECT DISTINCT is wrapped so the
                // database counts its rows; without subselects, getSelectColumns emits
                // COUNT(DISTINCT ...) instead.
                if (executor.doCountOnly() && executor.countWithSubselect()) {
                    sql.append("SELECT COUNT(*) FROM (");
                }

                createSQL(searchExpr, query, sql, orderByCols, false);

                if (executor.doCountOnly() && executor.countWithSubselect()) {
                    sql.append(")");
                    if (executor.subselectNeedsName()) {
                        sql.append(" AS TEMPCOUNT");
                    }
                }

                PreparedStatement statement =
                    executor.prepareStatement(sql.toString(), limit);

                // Binds values from the same node whose WHERE clause was rendered, visiting its
                // leaves in the order the clause placed their placeholders.
                setValues(searchExpr, statement);
                
                try {
                    result = executor.executeQuery(statement, limit);
                } catch (SQLException e) {
                    logger.logp(Level.WARNING,
                                CLASS,
                                "executeQueries",
                                "Got \"" + e + "\" while executing \"" +
                                sql.toString() + "\"");
					throw e;
                }

                nextValueId = 1;
            } else {
                SearchExpression left = searchExpr.getLeft();
                SearchExpression right = searchExpr.getRight();
                int operator = searchExpr.getOperator();

                // Both children have their own Query and the operator is 10, so each child becomes
                // one SELECT and the database combines them.
                if (isUnifiable(left, right, operator)) {
                    StringBuffer sql = new StringBuffer();
                    ArrayList lOrderByCols = new ArrayList();
                    ArrayList rOrderByCols = new ArrayList();

                    if (executor.doCountOnly() && executor.countWithSubselect()) {
                        sql.append("SELECT COUNT(*) FROM (");
                    }

                    sql.append("(");
                    // skipOrderBy is true for both halves because an ORDER BY may only follow the
                    // whole UNION; it is added once below.
                    createSQL(left, (Query)queries.get(left), sql, lOrderByCols,
                              true);
                    sql.append(") UNION ");

                    /*
                     * We must use UNION ALL when doing count because otherwise
                     * the UNION operation will reduce the number of objects.
                     */
                    if (executor.doCountOnly()) {
                        sql.append("ALL ");
                    }

                    sql.append("(");
                    createSQL(right, (Query)queries.get(right), sql,
                              rOrderByCols, true);
                    sql.append(")");

                    if (executor.doCountOnly() && executor.countWithSubselect()) {
                    	/* 
                    	 * Some databases require an alias for the sub select.
                    	 */
                        sql.append(")");
                        if (executor.subselectNeedsName()) {
                            sql.append(" AS TEMPCOUNT");
                        }
                    }

                    if (!executor.doCountOnly()) {
                        // Sorting uses only the left half's column and direction pairs, appended
                        // after the closing parenthesis so it orders the union as a whole.
                        getOrderByClause(sql, lOrderByCols);
                    }

                    PreparedStatement statement =
                        executor.prepareStatement(sql.toString(), limit);

                    // setValues on the parent visits the left subtree's leaves before the right's,
                    // matching the order of the two SELECTs in the text.
                    setValues(searchExpr, statement);

                    try {
                        result = executor.executeQuery(statement, limit);
                    } catch (SQLException e) {
                        logger.logp(Level.WARNING,
                                    CLASS,
                                    "executeQueries",
                                    "Got \"" + e + "\" while executing \"" +
                                    sql.toString() + "\"");
                        throw e;
                    }

                    nextValueId = 1;
                } else {
                    // Neither a single nor a union statement covers this node, so each child is
                    // executed on its own, possibly recursing further.
                    Collection leftQ = executeQueries(left);
                    Collection rightQ = executeQueries(right);

                    // In count mode each child returns a list whose first element is an Integer
                    // count, and the two counts are added whatever the operator: counts 3 and 5
                    // give a one-element list holding 8.
                    if (executor.doCountOnly()) {
                        result = new ArrayList();
                        int count = ((Integer)((List)leftQ).get(0)).intValue();

                        count += ((Integer)((List)rightQ).get(0)).intValue();
                        result.add(new Integer(count));
                    } else if (operator == 9) {
                        result = leftQ;
                        leftQ.retainAll(rightQ);
                    } else if (operator == 10) {
                        result = leftQ;
                        leftQ.addAll(rightQ);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The WHERE clause is built first because it collects column and direction pairs whose columns
     * must also be selected. orderByCols receives those pairs before the select columns' own
     * pairs, so sorting requested by the WHERE clause takes precedence.
     */
    protected void createSQL(SearchExpression searchExpr, Query query,
                             StringBuffer sql, List orderByCols,
                             boolean skipOrderBy)
        throws SQLException
    {
        StringBuffer whereClause = new StringBuffer();
        List whereOrderByCols = new ArrayList();

        getWhereClause(searchExpr, whereClause, whereOrderByCols);
        orderByCols.addAll(whereOrderByCols);

        sql.append("SELECT DISTINCT ");

        getSelectColumns(sql, query, orderByCols);

        if (!executor.doCountOnly() && whereOrderByCols.size() > 0) {
            // The step of 2 skips the direction entries and adds only the column names, so every
            // sorted column is part of the DISTINCT select list.
            for (int i = 0; i < whereOrderByCols.size(); i += 2) {
                sql.append(",");
                sql.append((String)whereOrderByCols.get(i));
            }
        }

        sql.append(" FROM ");
        query.getFrom(sql);
        sql.append(" WHERE ");
        sql.append(whereClause);

        if (!executor.doCountOnly() && !skipOrderBy) {
            getOrderByClause(sql, orderByCols);
        }
    }

    /**
     * orderByCols is a flat list of column and direction pairs read two at a time:
     * ["name","ASC","id","DESC"] gives " ORDER BY name ASC ,id DESC ". With an odd-length list the
     * second next() call throws.
     */
    protected void getOrderByClause(StringBuffer sql, List orderByCols) {
        if (orderByCols.size() > 0) {
            sql.append(" ORDER BY ");

            Iterator cols = orderByCols.iterator();
            boolean first = true;

            while (cols.hasNext()) {
                if (!first) {
                    sql.append(",");
                }

                sql.append((String)cols.next());
                sql.append(" ");
                sql.append((String)cols.next());
                sql.append(" ");
                first = false;
            }
        }
    }

    /**
     * This is an optimization. If this method returns true, it is possible to
     * calculate the result set internally in the database instead of getting
     * the result sets separately and doing the OR operation in the server.
     */
    protected boolean isUnifiable(SearchExpression left, SearchExpression right,
                                  int operator)
    {
        // Needs operator 10 and a recorded Query on each side, so that each side can be rendered
        // as its own SELECT.
        return operator == 10 &&
            left != null && queries.get(left) != null &&
            right != null && queries.get(right) != null;
    }

    /**
     * In count mode without subselects, an id table numbered 3 and columns a and b give
     * COUNT(DISTINCT t3.a, t3.b); otherwise they give t3.a AS a, t3.b AS b.
     */
    protected void getSelectColumns(StringBuffer sql, Query query,
                                    List orderByCols)
        throws SQLException
    {
        if (executor.doCountOnly() && !executor.countWithSubselect()) {
            List wantColumns = executor.getSelectColumns(query);
            int id = query.getIdTable().getId();

            sql.append("COUNT(DISTINCT ");

            for (int i = 0; i < wantColumns.size(); i++) {
                String col = (String)wantColumns.get(i);

                if (i > 0) {
                    sql.append(", ");
                }

                sql.append("t");
                sql.append(id);
                sql.append(".");
                sql.append(col);
            }

            sql.append(")");
        } else {
            List wantColumns = executor.getSelectColumns(query);
            // A sort order of 0 or below adds no sort pairs; 2 sorts ascending and any other
            // positive value descending.
            int sortOrder = executor.getSelectColumnsSortOrder();
            int id = query.getIdTable().getId();

            for (int i = 0; i < wantColumns.size(); i++) {
                String col = (String)wantColumns.get(i);

                if (i > 0) {
                    sql.append(", ");
                }

                sql.append("t");
                sql.append(id);
                sql.append(".");
                sql.append(col);
                sql.append(" AS ");
                sql.append(col); // We use the name as alias

                if (sortOrder > 0) {
                    orderByCols.add(col);
                    orderByCols.add(sortOrder == 2 ?
                                    "ASC" : "DESC");
                }
            }
        }
    }

    /**
     * Transform a SearchExpression tree in order to optimize
     * performance.
     */
    protected SearchExpression transformInternal(SearchExpression searchExpr) {
        // executor.transform may replace the node or return null to drop it; a node's children are
        // transformed after the node itself.
        if (searchExpr != null) {
            searchExpr = executor.transform(searchExpr);

            if (searchExpr != null && !searchExpr.isLeaf()) {
                SearchExpression transformedLeft =
                    transformInternal(searchExpr.getLeft());
                SearchExpression transformedRight =
                    transformInternal(searchExpr.getRight());

                // A binary node that lost a child is replaced by the surviving child, or by null
                // if both are gone: A op B with B dropped becomes A. A node with a unary operator
                // keeps its shape with whatever children remain.
                if ((transformedLeft == null || transformedRight == null) &&
                    !searchExpr.unaryOperator())
                {
                    if (transformedLeft != null) {
                        searchExpr = transformedLeft;
                    } else {
                        searchExpr = transformedRight;
                    }
                } else {
                    searchExpr.setLeft(transformedLeft);
                    searchExpr.setRight(transformedRight);
                }
            }
        }

        return searchExpr;
    }

    /**
     * Two queries are joinable if they share an id table name, if the executor allows joining
     * those two tables, or if any query in left's join chain is joinable with right. The chain is
     * searched depth-first, and only left's chain is searched.
     */
    protected boolean isJoinable(Query left, Query right) {
        boolean isJoinable = false;
        String leftTable = left.getIdTable().getName();
        String rightTable = right.getIdTable().getName();

        if (leftTable.equals(rightTable) ||
            executor.isJoinable(leftTable, rightTable))
        {
            isJoinable = true;
        } else {
            Iterator subs = left.getJoinChain().iterator();
            Query sub;

            while (!isJoinable && subs.hasNext()) {
                sub = (Query)subs.next();

                isJoinable = isJoinable(sub, right);
            }
        }

        return isJoinable;
    }

    /**
     * Returns true if <q1> and <q2> have overlapping coumns.
     */
    protected boolean overlappingColumns(Query q1, Query q2) {
        boolean overlap = false;
        Map m1 = q1.getAllTableColumns();
        Map m2 = q2.getAllTableColumns();

        String t1 = q1.getIdTable().getName();
        String t2 = q2.getIdTable().getName();

        // When the id tables differ, there is overlap if a column q1 uses on q2's id table is part
        // of the join key from t2 to t1, or if the same holds for q2 the other way round.
        if (!t1.equals(t2)) {
            List cl1 = (List)m1.get(t2);
            List cl2 = (List)m2.get(t1);

            if (cl1 != null) {
                Iterator c;
                List jk2 = executor.getJoinKey(t2, t1);

                c = cl1.iterator();

                while (!overlap && c.hasNext()) {
                    overlap = jk2.contains(c.next());
                }
            }

            if (!overlap && cl2 != null) {
                List jk1 = executor.getJoinKey(t1, t2);
                Iterator c = cl2.iterator();

                while (!overlap && c.hasNext()) {
                    overlap = jk1.contains(c.next());
                }
            }
        }

        if (!overlap) {
            // Narrows m1 in place to the tables both queries use; the removeAll below returns true
            // as soon as one of those tables has a column present in both lists.
            m1.keySet().retainAll(m2.keySet()); // Find same tables

            Iterator tables = m1.keySet().iterator();
            String t;
            List c1, c2;

            while (!overlap && tables.hasNext()) {
                t = (String)tables.next();
                c1 = (List)m1.get(t);
                c2 = (List)m2.get(t);
                overlap = c1.removeAll(c2); // Remove common columns
            }
        }

        return overlap;
    }

    /**
     * Merges two Query nodes if one of the nodes is a sub node that can 
     * be merged.
     * @return The merged Query node or null if no merge was made.
     */
    protected Query mergeQueries(Query left, Query right) {
        // First asks left for a sub-query that can take right, and failing that swaps roles and
        // asks right. The merge happens inside the sub-query that was found, so the result is
        // whichever outer query owns it, or null when neither side offers one.
        boolean merged = false;
        Query sub = left.findUnifiable(right);
        Query other = right;

        if (sub == null) {
            sub = right.findUnifiable(left);
            other = left;
            left = right;
        }

        if (sub != null) {
            sub.merge(other);
        } else {
            left = null;
        }

        return left;
    }

    /**
     * Post-order walk: leaves get their Query from the expression, and inner nodes combine their
     * children's queries. A non-null result, often the same object as a child's, is recorded for
     * the node so executeQueries renders that node as one statement; a null result leaves the node
     * to its children.
     */
    protected Query addQueries(SearchExpression searchExpr) {
        Query result = null;

        if (searchExpr != null) {
            if (searchExpr.isLeaf()) {
                result = searchExpr.getQuery(executor);
            } else {
                Query left = addQueries(searchExpr.getLeft());
                Query right = addQueries(searchExpr.getRight());

                if (left != null && right != null) {
                    // Operators 1, 9 and 11 join or merge only when the two queries are joinable;
                    // operator 10 can only merge; any other operator yields no combined query.
                    switch (searchExpr.getOperator()) {
                    case 1:
                    case 9:
                    case 11:
                        if (isJoinable(left, right)) {
                            // With overlapping columns the right query is joined rather than
                            // merged; without overlap a merge is tried first and joining is the
                            // fallback.
                            if (overlappingColumns(left, right)) {
                                left.join(right);
                                result = left;
                            } else {
                                result = mergeQueries(left, right);

                                if (result == null) {
                                    left.join(right);
                                    result = left;
                                }
                            }
                        } else {
                            result = null;
                        }

                        break;

                    case 10:
                        result = mergeQueries(left, right);

                        break;
                    }
                } else if (left != null) {
                    result = left;
                } else if (right != null) {
                    result = right;
                }
            }
        }

        if (result != null) {
            queries.put(searchExpr, result);
        }

        return result;
    }

    /**
     * Leaves render their own condition against their recorded Query. Inner nodes render left,
     * operator text, then right, with non-leaf children in parentheses, as in (a op b) op2 c. A
     * missing child is skipped, so a node without a left child renders as its operator followed by
     * the right side.
     */
    protected void getWhereClause(SearchExpression searchExpr,
                                  StringBuffer where, List orderByCols)
    {
        if (searchExpr.isLeaf()) {
            Query query = (Query)queries.get(searchExpr);

            searchExpr.getWhereClause(query, where, orderByCols);
        } else {
            SearchExpression left = searchExpr.getLeft();
            SearchExpression right = searchExpr.getRight();

            if (left != null) {
                getWhereClauseWithParenthesis(left, where, orderByCols);
                where.append(" ");
            }
            where.append(searchExpr.operatorToString());
            if (right != null) {
                where.append(" ");
                getWhereClauseWithParenthesis(right, where, orderByCols);
            }
        }
    }

    protected void getWhereClauseWithParenthesis(SearchExpression searchExpr,
                                                 StringBuffer where,
                                                 List orderByCols)
    {
        if (!searchExpr.isLeaf()) {
            where.append("(");
        }
        getWhereClause(searchExpr, where, orderByCols);
        if (!searchExpr.isLeaf()) {
            where.append(")");
        }
    }

    /**
     * Visits leaves left to right, the same order getWhereClause renders them; each leaf binds its
     * values starting at nextValueId and returns the index to continue from.
     */
    protected void setValues(SearchExpression searchExpr,
                             PreparedStatement statement)
        throws SQLException
    {
        if (searchExpr != null) {
            if (searchExpr.isLeaf()) {
                nextValueId = searchExpr.setValue(statement, nextValueId);
            } else {
                setValues(searchExpr.getLeft(), statement);
                setValues(searchExpr.getRight(), statement);
            }
        }
    }
}
