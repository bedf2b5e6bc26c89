package com.dorvavia.ejb.cm.component;

import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A database row in the form of a Map. The successive columns
 * of the database row given to the constructor are handled
 * transparently via the map.
 *
 */
public class DBRowMap {
    /**
     * A row is split into key columns, which are the first keyColumnCount names, and value
     * columns, which are the rest. All four generated statements rely on this split.
     */
    private static final String CLASS = DBRowMap.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    private static final Logger resultLogger = Logger
	    .getLogger(CLASS + ".sqlOut");

    /**
     * The current line separator.
     */
    private final String lineSeparator = System.getProperty("line.separator");

    protected final String tableName;

    /**
     * Number of columns in the row.
     */
    protected final int columnCount;

    /**
     * The names of the columns in the row.
     */
    protected final String[] columnNames;

    /**
     * The number of key columns in the row.
     */
    protected final int keyColumnCount;

    /**
     * The SQL INSERT statement for the row.
     */
    protected String sqlInsert;

    /**
     * The SQL SELECT statement for the row.
     */
    protected String sqlLoad;

    /**
     * The SQL UPDATE statement for the row.
     */
    protected String sqlUpdate;

    /**
     * The SQL DELETE statement for the row.
     */
    protected String sqlDelete;

    /**
     * Example with columns {major, minor, version, a, b} and 3 keys. Load becomes "SELECT a, b
     * FROM t WHERE major = ? AND minor = ? AND version = ?". Insert becomes "INSERT INTO t (a, b,
     * major, minor, version) VALUES (?, ?, ?, ?, ?)".
     */
    public DBRowMap(String tableName, String[] columnNames, int keyColumnCount)
	    throws SQLException {
	this.tableName = tableName;
	this.columnCount = columnNames.length;
	this.columnNames = columnNames;
	this.keyColumnCount = keyColumnCount;

	// There must be at least one key column and one value column. With 5 columns, only 1 to 4 keys
	// are accepted.
	if (keyColumnCount < 1 || keyColumnCount >= columnCount) {
	    throw new SQLException("The number of key columns must be in the "
		    + "range 1 to " + (columnCount - 1) + " inclusive "
		    + "(was " + keyColumnCount + ")");
	}

	// Create the SQL strings.
	StringBuffer buffer = new StringBuffer();

	// Create the SQL SELECT statement.
	buffer.append("SELECT ");
	buffer.append(columnNames[keyColumnCount]);
	for (int i = keyColumnCount + 1; i < columnCount; ++i) {
	    buffer.append(", ");
	    buffer.append(columnNames[i]);
	}
	buffer.append(" FROM ");
	buffer.append(tableName);
	buffer.append(" WHERE ");
	for (int i = 0; i < keyColumnCount; ++i) {
	    if (i > 0) {
		buffer.append(" AND ");
	    }
	    buffer.append(columnNames[i]);
	    buffer.append(" = ?");
	}
	sqlLoad = buffer.toString();

	// Create the SQL INSERT statement.
	buffer.setLength(0);
	buffer.append("INSERT INTO ");
	buffer.append(tableName);
	buffer.append(" (");
	// Value columns are listed before key columns. This gives INSERT the same placeholder order as
	// UPDATE, so both can be filled by the same fillStatement.
	buffer.append(columnNames[keyColumnCount]);
	for (int i = keyColumnCount + 1; i < columnCount; ++i) {
	    buffer.append(", ");
	    buffer.append(columnNames[i]);
	}
	for (int i = 0; i < keyColumnCount; ++i) {
	    buffer.append(", ");
	    buffer.append(columnNames[i]);
	}
	buffer.append(") VALUES (?");
	// Writes one placeholder per column. The first is written before the loop, so the loop starts
	// at 1.
	for (int i = 1; i < columnCount; ++i) {
	    buffer.append(", ?");
	}
	buffer.append(")");
	sqlInsert = buffer.toString();

	// Create the SQL UPDATE statement.
	buffer.setLength(0);
	buffer.append("UPDATE ");
	buffer.append(tableName);
	buffer.append(" SET ");
	buffer.append(columnNames[keyColumnCount]);
	buffer.append(" = ?");
	for (int i = keyColumnCount + 1; i < columnCount; ++i) {
	    buffer.append(", ");
	    buffer.append(columnNames[i]);
	    buffer.append(" = ?");
	}
	buffer.append(" WHERE ");
	for (int i = 0; i < keyColumnCount; ++i) {
	    if (i != 0) {
		buffer.append(" AND ");
	    }
	    buffer.append(columnNames[i]);
	    buffer.append(" = ?");
	}
	sqlUpdate = buffer.toString();

	// Create the SQL DELETE statement.
	buffer.setLength(0);
	buffer.append("DELETE FROM ");
	buffer.append(tableName);
	buffer.append(" WHERE ");
	for (int i = 0; i < keyColumnCount; ++i) {
	    if (i != 0) {
		buffer.append(" AND ");
	    }
	    buffer.append(columnNames[i]);
	    buffer.append(" = ?");
	}
	sqlDelete = buffer.toString();
    }

    /**
     * Find out which table this row is in.
     */
    public final String getTableName() {
	return tableName;
    }

    /**
     * Load the row from the database and store the values in the Map.
     */
    public void loadRow(DataSource dataSource, Map keys, Map values)
	    throws SQLException {
	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet result = null;

	try {
	    String sql = sqlLoad;
	    logSqlStatement(Level.FINE, "load", sql, keys, null);
	    connection = dataSource.getConnection();
	    statement = connection.prepareStatement(sql);
	    fillStatement(statement, keys);
	    result = statement.executeQuery();
	    // Only the first matching row is read. If no row matches, the values map is left
	    // untouched.
	    if (result.next()) {
		transformResultSet(result, values);
	    }
	} finally {
	    // Closing in finally returns the connection even when preparing or executing fails.
	    JDBCUtil.close(connection, statement, result);
	}
    }

    /**
     * Create a new row in the database.
     */
    public void createRow(DataSource dataSource, Map keys, Map values)
	    throws SQLException {
	Connection connection = null;
	PreparedStatement statement = null;
	try {
	    String sql = sqlInsert;
	    logSqlStatement(Level.FINE, "create", sql, keys, values);
	    connection = dataSource.getConnection();
	    statement = connection.prepareStatement(sql);
	    fillStatement(statement, keys, values);
	    int updateCount = statement.executeUpdate();
	    // Exactly one row must be affected. Zero rows, or several rows matched by the key, raise
	    // an SQLException after the statement has run.
	    if (updateCount != 1) {
		String message = "Insert failed (returned " + updateCount + ")";
		logger.logp(Level.FINE, CLASS, "create", message);
		throw new SQLException(message);
	    }

	} finally {
	    JDBCUtil.close(connection, statement);
	}
    }

    /**
     * Update a row in the database.
     */
    public void storeRow(DataSource dataSource, Map keys, Map values)
	    throws SQLException {
	Connection connection = null;
	PreparedStatement statement = null;
	try {
	    String sql = sqlUpdate;
	    logSqlStatement(Level.FINE, "store", sql, keys, values);
	    connection = dataSource.getConnection();
	    statement = connection.prepareStatement(sql);
	    fillStatement(statement, keys, values);
	    int updateCount = statement.executeUpdate();
	    if (updateCount != 1) {
		String message = "Update failed (returned " + updateCount + ")";
		logger.logp(Level.FINE, CLASS, "store", message);
		throw new SQLException(message);
	    }
	} finally {
	    JDBCUtil.close(connection, statement);
	}
    }

    /**
     * Delete a row from the database.
     */
    public void deleteRow(DataSource dataSource, Map keys) throws SQLException {
	Connection connection = null;
	PreparedStatement statement = null;
	try {
	    String sql = sqlDelete;
	    logSqlStatement(Level.FINE, "delete", sql, keys, null);
	    connection = dataSource.getConnection();
	    statement = connection.prepareStatement(sql);
	    fillStatement(statement, keys);
	    int updateCount = statement.executeUpdate();
	    if (updateCount != 1) {
		String message = "Delete failed (returned " + updateCount + ")";
		logger.logp(Level.FINE, CLASS, "delete", message);
		throw new SQLException(message);
	    }
	} finally {
	    JDBCUtil.close(connection, statement);
	}
    }

    /**
     * Fill the PreparedStatement with the given data. The given Map
     * consists only of key data. The values can be identified by their
     * component names and are placed in the first keyColumnCount positions
     * in the statement.
     */
    private final void fillStatement(PreparedStatement statement, Map keys)
	    throws SQLException {
	fillStatement(statement, keys, 1, 0, keyColumnCount);
    }

    /**
     * Fill the PreparedStatement with the given data. The given Maps
     * hold key data and value data. The values are identified by their
     * column names and placed first in the statement; the keys, identified
     * by the first keyColumnCount entries of the columnNames array, are
     * placed in the last keyColumnCount positions of the statement.
     */
    private final void fillStatement(PreparedStatement statement, Map keys,
	    Map values) throws SQLException {
	// Key placeholders follow the value placeholders. With 5 columns and 3 keys, values go to
	// positions 1 and 2, and keys start at 5 - 3 + 1 = 3.
	int valueStatementIdx = columnCount - keyColumnCount + 1;

	// Update values.
	fillStatement(statement, values, 1, keyColumnCount,
		columnCount);

	// Update key.
	fillStatement(statement, keys, valueStatementIdx, 0, keyColumnCount);
    }

    /**
     * Fill the PreparedStatement with the given data. The given Map
     * consists either of key or value data. If it is key data, the values
     * can be identified by the indexes in the first keyColumnCount positions
     * in the columnNames array.  If it is value data, it consists of entries
     * whose keys are column names.
     */
    private final void fillStatement(PreparedStatement statement, Map values,
    		int statementIndex, int fromColumnIndex, int toColumnIndex)
    		throws SQLException
    {
		for (int i = fromColumnIndex; i < toColumnIndex; ++i) {
		    String column = columnNames[i];
		    Object value = values.get(column);

		    // A missing entry is rejected before execution unless isNullable allows it. By
		    // default, only value columns may be null.
		    if (value == null && !isNullable(statement, i)) {
		    	throw new SQLException("Column '" + column + "' not present in " +
		    			"Map and can not be NULL");
		    }

		    setDBValue(statement, statementIndex, value);

		    ++statementIndex;
		}
    }

    /**
     * Columns from keyColumnCount onward count as nullable. Subclasses may override this per
     * column.
     */
    protected boolean isNullable(PreparedStatement statement, int columnIdx)
            throws SQLException
    {
        return columnIdx >= keyColumnCount;
    }

    protected void setDBValue(PreparedStatement statement, int statementIndex,
            Object value) throws SQLException
    {
        if (value != null) {
            statement.setObject(statementIndex, value);
        } else {
            // A null map entry is bound as SQL NULL of type Types.NULL.
            statement.setNull(statementIndex, java.sql.Types.NULL);
        }
    }

    protected Object getDBValue(ResultSet result, String column)
            throws SQLException
    {
        // Values are read as strings and passed through JDBCUtil.decodeString.
        // DBTableComponentGroup.put stores them encoded with JDBCUtil.encodeString.
        String value = result.getString(column);
        if (value != null) {
            value = JDBCUtil.decodeString(value);
        }
        return value;
    }

    /**
     * Transform the SQL ResultSet row to a Map.
     */
    protected final void transformResultSet(ResultSet result, Map values)
	    throws SQLException {
	// Every value column is put into the map, including SQL NULLs, which arrive as null.
	for (int i = keyColumnCount; i < columnCount; ++i) {
	    String column = columnNames[i];
	    Object value = getDBValue(result, column);
	    values.put(column, value);
	}
    }

    /**
     * Log an SQL statement with key data and possible value data
     * filled in.
     */
    protected final void logSqlStatement(Level level, String method, String sql,
	    Map keys, Map values) {
	StringBuffer buffer = new StringBuffer();
	buffer.append("SQL statement to execute: ");
        buffer.append(lineSeparator);

	int sqlLength = sql.length();

	// With no values map, the statement binds only keys, as in load and delete.
	boolean keysOnly = values == null;

	// Find out which column is currently being worked with.
	int lastIndex = 0;
	int nextIndex = sql.indexOf('?');
	// Otherwise the placeholders run through the value columns, then wrap to the key columns. This
	// matches the order used for INSERT and UPDATE.
	int columnIdx = keysOnly ? 0 : keyColumnCount;
	Map row = keysOnly ? keys : values;

	// Insert the values instead of the question marks,
	while (nextIndex != -1) {
	    // Every '?' in the statement is treated as a placeholder.
	    buffer.append(sql.substring(lastIndex, nextIndex));

	    lastIndex = nextIndex + 1;
	    Object value = row.get(columnNames[columnIdx]);
	    transformValueLog(value, buffer);

	    if (lastIndex < sqlLength) {
		nextIndex = sql.indexOf('?', lastIndex);
	    } else {
		nextIndex = -1;
	    }

	    ++columnIdx;

	    if (!keysOnly && columnIdx == columnNames.length) {
		columnIdx = 0;
		row = keys;
	    }

	    // The scan ends after the last key column is filled in. Any '?' still ahead is counted as
	    // an extra placeholder.
	    if (columnIdx == keyColumnCount) {
		break;
	    }
	}

	// Tack on any possible end of the statement.
	if (lastIndex < sqlLength) {
	    buffer.append(sql.substring(lastIndex));
	}

	// Both checks run before the connection is opened. A statement whose placeholder count does
	// not match the columns fails with IllegalArgumentException and never reaches the database.
	if (nextIndex != -1) {
	    throw new IllegalArgumentException(
		    "Too many question marks in sql: '" + sql + "'");
	}

	if (columnIdx != keyColumnCount) {
	    throw new IllegalArgumentException(
		    "Too few question marks in sql: '" + sql + "'");
	}

	logger.logp(level, CLASS, method, buffer.toString());
    }

    /**
     * Hook for formatting logged values. By default, a null value prints as "null".
     */
    protected void transformValueLog(Object value, StringBuffer buffer)
    {
        buffer.append(value);
    }
}
