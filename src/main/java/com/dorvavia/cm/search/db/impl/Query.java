package com.dorvavia.cm.search.db.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A table (its id table) with the columns used on it and the queries
 * joined to it. A query merged into another one uses the other's alias.
 */
public class Query {
    private QueryExecutor executor;
    private Table idTable;
    private List columns = new ArrayList();
    private List joinChain = new ArrayList();
    private Query mergedInto;

    public Query(QueryExecutor executor, String table) {
        this.executor = executor;
        idTable = new Table(executor.getNextTableId(), table,
                            executor.getKey(table));
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    public Table getIdTable() {
        return mergedInto != null ? mergedInto.getIdTable() : idTable;
    }

    /**
     * The queries joined to this one.
     */
    public List getJoinChain() {
        return joinChain;
    }

    /**
     * Returns a new map from table name to a new list of the columns used
     * on it, for this query and all queries joined to it.
     */
    public Map getAllTableColumns() {
        Map result = new HashMap();

        addTableColumns(result);

        return result;
    }

    private void addTableColumns(Map result) {
        List cols = (List)result.get(idTable.getName());

        if (cols == null) {
            cols = new ArrayList();
            result.put(idTable.getName(), cols);
        }
        cols.addAll(columns);

        for (Iterator i = joinChain.iterator(); i.hasNext();) {
            ((Query)i.next()).addTableColumns(result);
        }
    }

    /**
     * Returns this query or a query joined to it that is on the id table of
     * <code>other</code>, or null.
     */
    public Query findUnifiable(Query other) {
        if (idTable.getName().equals(other.getIdTable().getName())) {
            return this;
        }

        for (Iterator i = joinChain.iterator(); i.hasNext();) {
            Query found = ((Query)i.next()).findUnifiable(other);

            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Makes <code>other</code>, a query on the same table, part of this
     * one: same alias, its columns and joins added to this.
     */
    public void merge(Query other) {
        other.mergedInto = this;
        columns.addAll(other.columns);
        joinChain.addAll(other.joinChain);
        other.columns.clear();
        other.joinChain.clear();
    }

    public void join(Query other) {
        joinChain.add(other);
    }

    /**
     * Appends the FROM clause: the id table and the joined tables.
     */
    public void getFrom(StringBuffer sql) {
        sql.append(idTable.getName());
        sql.append(" t");
        sql.append(idTable.getId());
        getJoins(sql);
    }

    private void getJoins(StringBuffer sql) {
        for (Iterator i = joinChain.iterator(); i.hasNext();) {
            Query sub = (Query)i.next();
            Table table = sub.idTable;
            List joinKey = executor.getJoinKey(idTable.getName(), table.getName());
            List key = table.getKey();

            sql.append(" INNER JOIN ");
            sql.append(table.getName());
            sql.append(" t");
            sql.append(table.getId());
            sql.append(" ON ");

            for (int k = 0; k < joinKey.size(); k++) {
                if (k > 0) {
                    sql.append(" AND ");
                }
                sql.append("t" + idTable.getId() + "." + joinKey.get(k));
                sql.append("=");
                sql.append("t" + table.getId() + "." + key.get(k));
            }

            sub.getJoins(sql);
        }
    }

    /**
     * A table of a query: alias number, name and key columns.
     */
    public static class Table {
        private int id;
        private String name;
        private List key;

        Table(int id, String name, List key) {
            this.id = id;
            this.name = name;
            this.key = key;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List getKey() {
            return key;
        }
    }
}
