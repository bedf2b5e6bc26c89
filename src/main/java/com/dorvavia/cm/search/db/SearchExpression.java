package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Query;
import com.dorvavia.cm.search.db.impl.QueryExecutor;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * A node of a search expression tree: an operator with a left and a right
 * operand (a unary operator has no right operand). The nested leaves write
 * the SQL of a column, a value or a joined table; the content search
 * expressions are transformed into such trees before queries are made.
 *
 * Operators: -2 IS NOT NULL, -1 IS NULL, 1 =, 2 &lt;&gt;, 3 &lt;, 4 &lt;=,
 * 5 &gt;, 6 &gt;=, 7 LIKE, 8 NOT LIKE, 9 AND, 10 OR, 11 inner join (AND),
 * 12 IN.
 */
public class SearchExpression implements Serializable {
    private static final String[] OPERATORS = {
        null, "=", "<>", "<", "<=", ">", ">=", "LIKE", "NOT LIKE", "AND", "OR", "AND", "IN"
    };

    private SearchExpression left;
    private int operator;
    private SearchExpression right;

    /**
     * Creates a leaf.
     */
    protected SearchExpression() {
    }

    protected SearchExpression(SearchExpression left, int operator,
                               SearchExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public SearchExpression getLeft() {
        return left;
    }

    public void setLeft(SearchExpression left) {
        this.left = left;
    }

    public SearchExpression getRight() {
        return right;
    }

    public void setRight(SearchExpression right) {
        this.right = right;
    }

    public int getOperator() {
        return operator;
    }

    public boolean isLeaf() {
        return false;
    }

    /**
     * Returns true if the operator of this node takes only one operand.
     */
    public boolean unaryOperator() {
        return isUnaryOperator(operator);
    }

    public String operatorToString() {
        return operatorToString(operator);
    }

    public SearchExpression and(SearchExpression other) {
        return new SearchExpression(this, 9, other);
    }

    public SearchExpression or(SearchExpression other) {
        return new SearchExpression(this, 10, other);
    }

    /**
     * Returns true if any part of the expression asks for sorted results.
     */
    public boolean hasSortOrder() {
        return (left != null && left.hasSortOrder()) ||
            (right != null && right.hasSortOrder());
    }

    /**
     * Leaves only: the query on the table of the leaf, or null if the leaf
     * uses no table.
     */
    public Query getQuery(QueryExecutor executor) {
        throw new IllegalStateException("No query for " + this);
    }

    /**
     * Leaves only: appends the SQL of the leaf to <code>where</code> and the
     * (column, "ASC"|"DESC") pairs it sorts on to <code>orderByCols</code>.
     */
    public void getWhereClause(Query query, StringBuffer where,
                               List orderByCols) {
        throw new IllegalStateException("No SQL for " + this);
    }

    /**
     * Leaves only: binds the values of the leaf starting at
     * <code>index</code>, and returns the next free index.
     */
    public int setValue(PreparedStatement statement, int index)
        throws SQLException {
        throw new IllegalStateException("No values for " + this);
    }

    public String toString() {
        if (unaryOperator()) {
            return "(" + left + " " + operatorToString() + ")";
        }
        return "(" + left + " " + operatorToString() + " " + right + ")";
    }

    public static boolean isUnaryOperator(int operator) {
        return operator == -1 || operator == -2;
    }

    public static String operatorToString(int operator) {
        if (operator == -1) {
            return "IS NULL";
        } else if (operator == -2) {
            return "IS NOT NULL";
        } else if (operator > 0 && operator < OPERATORS.length) {
            return OPERATORS[operator];
        }
        throw new IllegalArgumentException("Unknown operator: " + operator);
    }

    /**
     * Returns the index of the first LIKE wildcard ('%' or '_') in
     * <code>s</code>, or -1 if there is none.
     */
    public static int indexOfFirstWildcard(String s) {
        int percent = s.indexOf('%');
        int underscore = s.indexOf('_');

        if (percent == -1 || (underscore != -1 && underscore < percent)) {
            return underscore;
        }
        return percent;
    }

    /**
     * <code>table.column</code> with a unary operator (IS NULL, IS NOT NULL).
     */
    public static SearchExpression columnOp(String table, String column,
                                            int operator) {
        return new SearchExpression(new Column(table, column), operator, null);
    }

    public static SearchExpression columnOpValue(String table, String column,
                                                 Object value, int operator) {
        return new SearchExpression(new Column(table, column), operator,
                                    new Value(new Object[] { value }, false));
    }

    public static SearchExpression columnEqValue(String table, String column,
                                                 Object value) {
        return columnOpValue(table, column, value, 1);
    }

    public static SearchExpression columnEqColumn(String table1, String column1,
                                                  String table2, String column2) {
        return new SearchExpression(new Column(table1, column1), 1,
                                    new Column(table2, column2));
    }

    public static SearchExpression columnInValue(String table, String column,
                                                 Object[] values) {
        return new SearchExpression(new Column(table, column), 12,
                                    new Value(values, true));
    }

    /**
     * Joins <code>table</code> to the tables of <code>expr</code>.
     */
    public static SearchExpression innerJoin(String table,
                                             SearchExpression expr) {
        return new SearchExpression(new JoinTable(table), 11, expr);
    }

    /**
     * Returns at most <code>limit</code> results of <code>expr</code>,
     * skipping the first <code>offset</code> ones.
     */
    public static SearchExpression limit(int limit, int offset,
                                         SearchExpression expr) {
        return new Limit(limit, offset, expr);
    }

    /**
     * The top node limiting the number of results; its only operand is the
     * expression limited.
     */
    public static class Limit extends SearchExpression {
        public final int limit;
        public final int offset;

        Limit(int limit, int offset, SearchExpression expr) {
            super(expr, 0, null);
            this.limit = limit;
            this.offset = offset;
        }

        public boolean unaryOperator() {
            return true;
        }

        /**
         * Appends the limit clause for databases that support it.
         */
        public void getLimit(StringBuffer sql) {
            sql.append(" LIMIT ");
            sql.append(limit);
            sql.append(" OFFSET ");
            sql.append(offset);
        }

        public String toString() {
            return "LIMIT " + limit + " OFFSET " + offset + " " + getLeft();
        }
    }

    /**
     * A column of a table.
     */
    public static class Column extends SearchExpression {
        private String table;
        private String column;
        private int sortOrder;

        Column(String table, String column) {
            this.table = table;
            this.column = column;
        }

        /**
         * 0 no sorting, 2 ascending, other positive values descending.
         */
        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        public boolean isLeaf() {
            return true;
        }

        public Query getQuery(QueryExecutor executor) {
            Query query = new Query(executor, table);

            query.addColumn(column);

            return query;
        }

        public void getWhereClause(Query query, StringBuffer where,
                                   List orderByCols) {
            String name = "t" + query.getIdTable().getId() + "." + column;

            where.append(name);

            if (sortOrder > 0) {
                orderByCols.add(name);
                orderByCols.add(sortOrder == 2 ? "ASC" : "DESC");
            }
        }

        public int setValue(PreparedStatement statement, int index) {
            return index;
        }

        public String toString() {
            return table + "." + column;
        }
    }

    /**
     * A bound value, or a parenthesized list of them.
     */
    private static class Value extends SearchExpression {
        private Object[] values;
        private boolean list;

        Value(Object[] values, boolean list) {
            this.values = values;
            this.list = list;
        }

        public boolean isLeaf() {
            return true;
        }

        public Query getQuery(QueryExecutor executor) {
            return null;
        }

        public void getWhereClause(Query query, StringBuffer where,
                                   List orderByCols) {
            if (list) {
                where.append("(");
            }

            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    where.append(", ");
                }
                where.append("?");
            }

            if (list) {
                where.append(")");
            }
        }

        public int setValue(PreparedStatement statement, int index)
            throws SQLException {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(index++, values[i]);
            }

            return index;
        }

        public String toString() {
            StringBuffer s = new StringBuffer();

            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    s.append(", ");
                }
                s.append(values[i] instanceof String ?
                         "'" + values[i] + "'" : String.valueOf(values[i]));
            }

            return list ? "(" + s + ")" : s.toString();
        }
    }

    /**
     * A table joined to the tables of the other operand; no condition of
     * its own.
     */
    private static class JoinTable extends SearchExpression {
        private String table;

        JoinTable(String table) {
            this.table = table;
        }

        public boolean isLeaf() {
            return true;
        }

        public Query getQuery(QueryExecutor executor) {
            return new Query(executor, table);
        }

        public void getWhereClause(Query query, StringBuffer where,
                                   List orderByCols) {
            where.append("1=1");
        }

        public int setValue(PreparedStatement statement, int index) {
            return index;
        }

        public String toString() {
            return table;
        }
    }
}
