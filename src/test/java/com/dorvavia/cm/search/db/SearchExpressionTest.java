/*
 * Tests the SQL that QueryHandler writes for SearchExpression trees, with no database behind it.
 * `run` hands the handler an adapter whose `prepareStatement` records each statement's SQL (with
 * any limit clause added) in `sql`, and whose statement proxy records the value of every bind call
 * in `values`. Both lists are fields that `run` never clears, so a test that runs twice must clear
 * `sql` itself, while `values` keeps growing across runs.
 */
package com.dorvavia.cm.search.db;

import static com.dorvavia.cm.search.db.SearchExpression.columnEqColumn;
import static com.dorvavia.cm.search.db.SearchExpression.columnEqValue;
import static com.dorvavia.cm.search.db.SearchExpression.columnInValue;
import static com.dorvavia.cm.search.db.SearchExpression.columnOp;
import static com.dorvavia.cm.search.db.SearchExpression.columnOpValue;
import static com.dorvavia.cm.search.db.SearchExpression.innerJoin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvavia.ejb.cm.QueryExecutorAdapter;
import com.dorvavia.ejb.cm.QueryHandler;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The SQL the expression leaves and queries write through the module's QueryHandler, on tables keyed by
 * "id" and joined through "&lt;table&gt;id".
 */
public class SearchExpressionTest
{
    /**
     * SQL of every prepared statement, in order; `run` joins them with " | ".
     */
    private final List<String> sql = new ArrayList<>();

    /**
     * The second argument of each call on a statement proxy, which for a JDBC setter taking
     * (index, value) is the bound value.
     */
    private final List<Object> values = new ArrayList<>();

    private String run(SearchExpression expr) throws Exception
    {
        // Every pair of tables is joinable, each table's key is "id", and the join key is the
        // right table's name plus "id", so joining a to b gives "t0.bid=t1.id".
        QueryHandler handler = new QueryHandler(new QueryExecutorAdapter() {
            public boolean subselectNeedsName() { return false; }
            public boolean isJoinable(String left, String right) { return true; }
            public List getKey(String table) { return Arrays.asList("id"); }
            public List getJoinKey(String left, String right) { return Arrays.asList(right + "id"); }
            // Returns no rows, so a test sees only the SQL text and the bound values.
            public Collection executeQuery(PreparedStatement s, SearchExpression.Limit limit) { return new ArrayList(); }

            // The limit writes its clause into the buffer, so the recorded SQL ends with LIMIT and
            // OFFSET, as `limitAndSortOrder` expects.
            public PreparedStatement prepareStatement(String s, SearchExpression.Limit limit)
            {
                StringBuffer b = new StringBuffer(s);
                if (limit != null) {
                    limit.getLimit(b);
                }
                sql.add(b.toString());
                // The proxy returns null for every method and keeps only its second argument.
                return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {PreparedStatement.class}, (proxy, method, args) -> {
                        values.add(args[1]);
                        return null;
                    });
            }
        });
        // Queries are prepared before they are executed.
        handler.prepareQueries(expr);
        handler.executeQueries();
        return String.join(" | ", sql);
    }

    @Test
    public void conditionsOnOneTableShareItsAliasAndBindInOrder() throws Exception
    {
        // Every condition is on table a, so both OR branches share alias t0 in one SELECT. The ops
        // -1 and -2 appear as IS NULL and IS NOT NULL, and an IN over two values gives two
        // placeholders.
        assertEquals("SELECT DISTINCT t0.id AS id FROM a t0 WHERE ((t0.x > ?) AND (t0.y IS NULL)) OR "
                     + "((t0.z IN (?, ?)) AND (t0.w IS NOT NULL))",
                     run(columnOpValue("a", "x", 5, 5).and(columnOp("a", "y", -1))
                         .or(columnInValue("a", "z", new Object[] {1, "b"}).and(columnOp("a", "w", -2)))));
        // Values bind in the order of the tree: 5, then the IN values 1 and "b".
        assertEquals(Arrays.asList(5, 1, "b"), values);
    }

    @Test
    public void joins() throws Exception
    {
        // a table joined to a joined table, a condition merged into a joined table
        assertEquals("SELECT DISTINCT t0.id AS id FROM a t0 INNER JOIN b t1 ON t0.bid=t1.id "
                     + "INNER JOIN c t3 ON t0.cid=t3.id INNER JOIN d t4 ON t3.did=t4.id "
                     + "WHERE ((t0.x = t1.y) AND (t1.w = ?)) AND (1=1 AND (t4.v = ?))",
                     run(columnEqColumn("a", "x", "b", "y").and(columnEqValue("b", "w", "w1"))
                         .and(innerJoin("c", columnEqValue("d", "v", "v1")))));
        // Only the two value conditions bind, w1 before v1; the column-to-column condition binds
        // nothing.
        assertEquals(Arrays.asList("w1", "v1"), values);
    }

    @Test
    public void sameColumnTwiceJoinsTheTableAgainAndOrOfTwoTablesIsAUnion() throws Exception
    {
        // A second condition on the same column a.x joins a to itself as t1 through t0.aid.
        assertEquals("SELECT DISTINCT t0.id AS id FROM a t0 INNER JOIN a t1 ON t0.aid=t1.id "
                     + "WHERE (t0.x = ?) AND (t1.x = ?)",
                     run(columnEqValue("a", "x", 1).and(columnEqValue("a", "x", 2))));
        // `run` appends to `sql`, so the first query's text is cleared here. `values` is not
        // cleared, which is why all four values are expected below.
        sql.clear();
        // An OR across two different tables gives a UNION of two SELECTs, the second using alias
        // t1.
        assertEquals("(SELECT DISTINCT t0.id AS id FROM a t0 WHERE t0.x = ?) UNION "
                     + "(SELECT DISTINCT t1.id AS id FROM b t1 WHERE t1.y = ?)",
                     run(columnEqValue("a", "x", 3).or(columnEqValue("b", "y", 4))));
        assertEquals(Arrays.asList(1, 2, 3, 4), values);
    }

    @Test
    public void limitAndSortOrder() throws Exception
    {
        // Sort order 3 on the left column yields ORDER BY t0.x DESC and adds t0.x to the select
        // list.
        SearchExpression sorted = columnOpValue("a", "x", 1, 7);
        ((SearchExpression.Column) sorted.getLeft()).setSortOrder(3);
        // The limit of 5 and offset of 10 follow the ORDER BY, since the adapter appends the limit
        // to the finished SQL.
        assertEquals("SELECT DISTINCT t0.id AS id,t0.x FROM a t0 WHERE t0.x LIKE ? ORDER BY t0.x DESC  LIMIT 5 OFFSET 10",
                     run(SearchExpression.limit(5, 10, sorted)));

        // A plain AND of Major and Version has no sort order; wrapping it in
        // OrderByContentId.ascending gives it one.
        assertFalse(new Major(1).and(new Version(-7)).hasSortOrder());
        assertTrue(OrderByContentId.ascending(new Major(1).and(new Version(-7))).hasSortOrder());
    }
}
