/*
 * Collects static JDBC helpers that hide differences between database products: looking up
 * DataSources through JNDI, listing tables and sequences, closing resources quietly, running
 * updates and batches, building row-limited SELECTs, and encoding strings for non-UTF-8 columns.
 * Most product-specific choices start from the product name in DatabaseMetaData. The isXxx methods
 * test that name, getDBId maps it to a DbBrand id, and addLimit and dropIndex switch on that id.
 * Id counters are handed out by locking a row with a dialect-specific SELECT, reading it and
 * writing the incremented value, so those calls must share one connection and transaction.
 * encodeString and decodeString read the same configuration flag, so a value must be decoded under
 * the setting it was encoded with. validateDatabase checks the isolation level and, on MySQL,
 * table engines, and returns any problem as an exception object instead of throwing it.
 */
package com.dorvavia.ejb.sql;

import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.ConfigurationConstants;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.installation.InvalidDatabaseSettingsException;

import java.sql.BatchUpdateException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Collection of static utility methods to handle jdbc connection issues,
 * especially implementation-dependent behavior.
 */
public class JDBCUtil
{
    /** Name of this class, used for logging. */
    protected final static String CLASS = JDBCUtil.class.getName();
    /**
     * Shared by every method here, including the close helpers, which log at WARNING and then
     * swallow the failure.
     */
    protected final static Logger logger = Logger.getLogger(CLASS);

    /** JNDI name of the connection manager DataSource. */
    public static final String CM_DS_JNDI_NAME =
        "java:comp/env/jdbc/DorvaviaDB";
    
    /**
     * Constants for determining how to read/write a BLOB.
     */
    public static final int BLOBTYPE_BLOB = 0;
    /**
     * getBlobType as written answers BLOBTYPE_BLOB for every connection, so no method here returns
     * this value.
     */
    public static final int BLOBTYPE_BYTES = 1;
        
    /**
     * Get a DataSource object for the JNDI lookup name java:comp/env/jdbc/DorvaviaDB.
     */
    public static DataSource getDataSource()
        throws NamingException
    {
        // The name is relative to the component's java:comp/env environment, so it resolves inside
        // a container-managed component. A NamingException reaches the caller unchanged, unlike
        // the named overload below, which wraps it.
        Context ctx = new InitialContext();
        return (DataSource) ctx.lookup(CM_DS_JNDI_NAME);
    }

    /**
     * Get a DataSource object for the JNDI lookup name java:comp/env/jdbc/&lt;name&gt;.
     */
    public static DataSource getDataSource(String name)
        throws SQLException, EJBException
    {
        // Naming failures become EJBException. The null check covers a lookup that succeeds but
        // yields nothing. For example, the name "Reports" is looked up as
        // java:comp/env/jdbc/Reports.
        try {
            Context ctx = new InitialContext();
            DataSource dataSource = (DataSource) ctx.lookup("java:comp/env/jdbc/" + name);
            if (dataSource == null) {
                throw new EJBException("no data source 'java:comp/env/jdbc/" + name + "'");
            }
            return dataSource;
        } catch (NamingException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Finds out the name of a table, regardless of case.
     * 
     * @return the table name in the case used by the database, null if table does
     *         not exist.
     */
    public static String getTableName(DatabaseMetaData metaData,
                                      String tableNamePattern)
        throws SQLException
    {
        // Declared outside the try so the finally block can close it; getTables may throw before
        // it is assigned, and close(ResultSet) accepts null.
        ResultSet rs = null;
        
        try {
            rs = getTables(metaData);
            
            // Linear scan over every table that getTables reports for the chosen catalog and
            // schema. The first case-insensitive match wins, so if both "Orders" and "ORDERS" are
            // listed, only the one listed first is returned.
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                
                if (tableNamePattern.equalsIgnoreCase(tableName)) {
                    // Table name matches, although the case may be different.
                    return tableName;
                }
            }

            // No table found.
            return null;
        }
        finally {
            close(rs);
        }
    }
    
    public static ResultSet getTables(DatabaseMetaData metaData)
        throws SQLException
    {
        // A null catalog tells the driver not to narrow by catalog. It is narrowed to the
        // connection's current catalog only when the driver says catalogs appear in table
        // definitions.
        String catalog = null;
        
        if (metaData.supportsCatalogsInTableDefinitions()) {
            catalog = metaData.getConnection().getCatalog();
        }
        
        String schemaPattern = null;
        
        /**
         * Only for Oracle, if the database supports schemas in table
         * definitions: use the schema matching the user name as the schema
         * pattern. If none is found, null is used.
         */        
        if (metaData.supportsSchemasInTableDefinitions() &&
            isOracle(metaData.getDatabaseProductName())) {
            // The driver's schema spelling becomes the pattern, not the user name as given. For
            // example, user "app" matching schema "APP" yields the pattern "APP". With no match,
            // or a null user name, the pattern stays null and all schemas are searched.
            String userName = metaData.getUserName();
            
            if (userName != null) {
                ResultSet rs = null;
                
                try {
                    rs = metaData.getSchemas();
                    
                    while (rs.next()) {
                        String schema = rs.getString("TABLE_SCHEM");
                        
                        if (userName.equalsIgnoreCase(schema)) {
                            schemaPattern = schema;
                            break;
                        }
                    }
                } finally {
                    // The schema ResultSet is closed before getTables runs, so only the returned
                    // table ResultSet stays open.
                    close(rs);
                }
            }
        }
        
        // Null table-name pattern and null types ask for every table the driver reports in that
        // catalog and schema. The caller owns the returned ResultSet and must close it.
        return metaData.getTables(catalog, schemaPattern, null, null);
    }
   
    /**
     * Retrieves the table names in the database, in upper case.
     */
    public static Set getTableNames(Connection connection)
        throws SQLException
    {
        // Upper-casing gives callers a case-insensitive membership test: a table reported as
        // "Orders" is found by contains("ORDERS"). Names that differ only in case collapse into
        // one entry.
        Set     tableNames = new HashSet();
    
        DatabaseMetaData    metaData = connection.getMetaData();
    
        // Obtained before the try, so a failure here leaves nothing open for the finally block.
        ResultSet rs = getTables(metaData);

        try {
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                if (tableName != null)
                    tableNames.add(tableName.toUpperCase());
            }
        }
        finally {
            close(rs);
        }
        return tableNames;
    }
    
    /**
     * Retrieves the sequence names in the database (only for Oracle),
     * in upper case.
     */
    public static Set getSequenceNames(Connection connection)
        throws SQLException
    {
        // For any product other than Oracle the empty set is returned without a query, because
        // user_sequences is an Oracle dictionary view listing the connected user's sequences.
        Set     sequenceNames = new HashSet();

        if (isOracle(connection)) {
            Statement s;
            
            s = connection.createStatement();
            ResultSet rs = s.
                executeQuery("SELECT sequence_name FROM user_sequences");
            
            try {
                while (rs.next()) {
                    String sequenceName = rs.getString("sequence_name");

                    if (sequenceName != null) {
                        sequenceNames.add(sequenceName.toUpperCase());
                    }
                }
            }
            finally {
                // Closes the result set before the statement that produced it.
                close(s, rs);
            }
        }
        
        return sequenceNames;
    }
    
    /**
     * Each close helper ignores null and logs any exception instead of propagating it. That lets
     * them run from finally blocks without replacing the exception already in flight.
     */
    public static void close(Connection connection)
    {
        if(connection != null) {
            try {
                connection.close();
            }
            catch(Exception e) {
                logger.log(Level.WARNING, 
                           "Got exception when closing Connection, ignoring.", 
                           e);
            }
        }        
    }
    
    public static void close(Statement statement)
    {
        if(statement != null) {
            try {
                statement.close();
            }
            catch(Exception e) {
                logger.log(Level.WARNING, 
                           "Got exception when closing Statement, ignoring.", 
                           e);
            }
        }        
    }
    
    public static void close(ResultSet resultSet)
    {
        if(resultSet != null) {
            try {
                resultSet.close();
            }
            catch(Exception e) {
                logger.log(Level.WARNING, 
                           "Got exception when closing ResultSet, ignoring.",
                           e);
            }
        }        
    }
    
    /**
     * Statement first, then connection, the reverse of the order in which they were opened.
     */
    public static void close(Connection connection, Statement statement)
    {
        close(statement);
        close(connection);
    }
    
    /**
     * The result set is closed before its statement.
     */
    public static void close(Statement statement, ResultSet resultSet)
    {
        close(resultSet);
        close(statement);
    }
    
    /**
     * Reverse order of creation. Each step runs even if an earlier close failed, because the
     * single-argument helpers catch and log their exceptions.
     */
    public static void close(Connection connection, Statement statement,
                             ResultSet resultSet)
    {
        close(resultSet);
        close(statement);
        close(connection);
    }
        
    /**
     * Builds product-specific DROP INDEX text and runs it on a statement that is closed
     * afterwards. For index "ix_a" on table "t", MySQL gives "DROP INDEX ix_a ON t" and SQL Server
     * gives "DROP INDEX t.ix_a". Every other brand gets "DROP INDEX ix_a" and the table name goes
     * unused. Names are concatenated as given.
     */
    public static void dropIndex(Connection connection, DbBrand dbBrand, 
                                 String tableName, String indexName)
        throws SQLException
    {
        String sql;
        
        if (dbBrand.getId() == DbBrand.MYSQL) {
            sql = "DROP INDEX " + indexName + " ON " + tableName;
        } 
        else if (dbBrand.getId() == DbBrand.SQLSERVER) {
            sql = "DROP INDEX " + tableName + "." + indexName;            
        }
        else {
            sql = "DROP INDEX " + indexName;
        }
            
        executeUpdate(connection, sql);
    }
    
    public static String getClobString(Clob clob)
        throws SQLException
    {
        if (clob != null)
        {
            // A CLOB longer than Integer.MAX_VALUE characters cannot fit in one Java String, so it
            // is logged and null is returned instead of a cut-off value.
            long length = clob.length();
            if (length > Integer.MAX_VALUE)
            {
                logger.logp(Level.WARNING, CLASS, "getClobString",  "db claims a CLOB length of " + length + " characters, returning null");
                return null;
            }

            // CLOB positions start at 1, so getSubString(1, length) covers the whole content.
            return clob.getSubString(1, (int)length);
        }
        else
        {
            return null;
        }
    }
    
    /*
     * Executes the batch. A BatchUpdateException is only rethrown if the
     * update counts are missing or incomplete, or if some command failed.
     */
    public static int[] executeBatch(PreparedStatement batchStatement,
                                     int batchSize)
        throws SQLException
    {
        return executeBatch(batchStatement, batchSize, false);
    }

    public static int[] executeBatch(PreparedStatement pstmt, int batchSize,
                                    boolean logNoRowAffected) throws SQLException
    {
        int[] updateCounts;
        
        // With batchSize 0 an empty array comes back and the driver is not called. batchSize must
        // equal the number of addBatch calls, because the update counts are checked against it.
        if (batchSize == 0) {
            return new int[0]; // HSQLDB refuses to execute an empty batch
        }

        try {
            updateCounts = pstmt.executeBatch();
        }
        catch(BatchUpdateException e) {
            // The driver's partial counts decide whether the failure is tolerated. With batchSize
            // 3, counts {1, SUCCESS_NO_INFO, 1} are accepted and returned, while {1,
            // EXECUTE_FAILED, 1} is rethrown. A null array, or only 2 counts because the driver
            // stopped early, is rethrown too. Chained exceptions are logged before each rethrow.
            updateCounts = e.getUpdateCounts();
            
            if(updateCounts != null && updateCounts.length == batchSize) {
                // All update counts are present; rethrow only if a command failed.
                for(int i = 0; i < batchSize; i++) {
                    if(updateCounts[i] == Statement.EXECUTE_FAILED) {
                        logChainedExceptions(e);
                        throw e;
                    }
                }
            }
            else {
                logChainedExceptions(e);
                throw e;
            }
        }
            
        // Each command that reported 0 rows gets its own WARNING with its batch index and the
        // calling frame.
        if (logNoRowAffected) {
            String caller = null;
            
            for (int i = 0; i < updateCounts.length; i++) {
                if (updateCounts[i] == 0) {
                    // The caller is looked up lazily, at most once per call, so a stack trace is
                    // built only when there is a zero count to report.
                    if (caller == null) {
                        Throwable throwable = new Throwable();
                        StackTraceElement[] stack = throwable.getStackTrace();

                        if (stack != null && stack.length >= 2) {
                            // Frame 0 is this executeBatch, so frame 1 is the method that called
                            // it. "<unknown>" covers a JVM that omits stack frames.
                            caller = stack[1].toString();
                        }
                        else {
                            caller = "<unknown>";
                        }
                    }

                    logger.logp(Level.WARNING, CLASS, 
                                "executeBatch",  "Batch command #" + i +
                                " called by: " + caller.toString() +
                                " affected 0 rows");
                        
                }
            }
        }        
        
        return updateCounts;
    }
    
    private static void logChainedExceptions(BatchUpdateException e) {
        final int MAX_LOG = 100;
        final int INFO_LIMIT = 3;
        
        SQLException nextException = e.getNextException();

        // Walks the getNextException chain, numbering from 1. Entries 1 to 3 go to INFO and later
        // ones to FINE, and the walk stops after 100 entries. A chain of five therefore logs
        // entries 1–3 at INFO and 4–5 at FINE.
        for (int i = 1; nextException != null && i <= MAX_LOG; i++) {
            Level priority =  (i <= INFO_LIMIT ? Level.INFO : Level.FINE);
            
            logger.logp(priority, CLASS, "logChainedExceptions", 
                        "Exception " + i + " in chain from original BatchUpdateException", nextException);
            
            nextException = nextException.getNextException();
        }        
    }
    
    /**
     * Executes the sql statements in the supplied list on the supplied statement.
     * 
     * @param list a List containing strings representing sql commands. It must 
     *             not contain null values.
     */
    public static void executeUpdates(Statement statement, List list) throws SQLException
    {
        // Statements run one at a time, in list order, on the same Statement. The first failure
        // propagates and skips the remaining entries; earlier ones are not undone here.
        Iterator i = list.iterator();
        
        while (i.hasNext()) {
            String sqlStatement = (String)i.next();

            // Logged before execution, so the failing statement is already in the FINE log when an
            // exception follows.
            logger.fine("Executing sql statement: " + sqlStatement);
            
            statement.executeUpdate(sqlStatement);
        }
        
    }
    
    /**
     * As above, but creates a statement from this connection         
     */
    public static void executeUpdates(Connection conn, List list) throws SQLException
    {
        // Stays null if createStatement throws, which close(Statement) tolerates.
        Statement statement = null;
        
        try {
            statement = conn.createStatement();
            executeUpdates(statement, list);
        } finally {
            close (statement);
        }
    }
    
    /**
     * Execute update on statement
     */
    public static void executeUpdate(Connection conn, String sql) 
        throws SQLException
    {
        Statement statement = null;
        
        try {
            statement = conn.createStatement();
            // The update count is discarded; a statement that changes no rows does not fail.
            statement.executeUpdate(sql);
        } finally {
            close (statement);
        }
    }
    
    
    /**
     * Returns true if this database supports the "select ... for update" sql
     * statement. MySQL is always treated as supporting it, whatever its
     * metadata claims.
     */
    public static boolean supportsSelectForUpdate(Connection connection) 
        throws SQLException
    {
        DatabaseMetaData    dbmd = connection.getMetaData();
        
        boolean isSupported = dbmd.supportsSelectForUpdate();
        
        if (!isSupported) {
            // Only consulted when the metadata said no, using the same lower-case prefix test as
            // isMySQL.
            isSupported = dbmd.getDatabaseProductName().toLowerCase().startsWith("mysql");
        } 
           
        return isSupported;
    }
    
    /**
     * Returns the database product name. e.g. "oracle", "mysql"
     */
    public static String getDatabaseProductName(Connection connection) 
        throws SQLException
    {
        DatabaseMetaData    dbmd = connection.getMetaData();
        
        // Returned as the driver reports it. The isXxx helpers lower-case it before matching, so
        // "PostgreSQL" still satisfies isPostgreSQL.
        return dbmd.getDatabaseProductName();        
    }
    
    /**
     * Returns true if this database is Microsoft SQL Server
     */
    public static boolean isMsSqlServer(Connection connection) 
        throws SQLException
    {
        String dbName = getDatabaseProductName(connection);
        return isMsSqlServer(dbName);
    }
    
    /**
     * The String tests lower-case the name and check a prefix, so "Microsoft SQL Server" matches
     * here. A null name throws NullPointerException.
     */
    public static boolean isMsSqlServer(String dbName) throws SQLException
    {
        return dbName.toLowerCase().startsWith("microsoft sql server");
    }
    
    /**
     * Returns true if this database is MySQL  
     */
    public static boolean isMySQL(Connection connection) 
        throws SQLException
    {
        String dbName = getDatabaseProductName(connection);
        return isMySQL(dbName);
    }
    
    public static boolean isMySQL(String dbName) throws SQLException
    {
        return dbName.toLowerCase().startsWith("mysql");
    }
 
    /**
     * Returns true if this database is Oracle
     */
    public static boolean isOracle(Connection connection) 
        throws SQLException
    {
        String dbName = getDatabaseProductName(connection);
        return isOracle(dbName);
    }

    public static boolean isOracle(String dbName) throws SQLException
    {
        return dbName.toLowerCase().startsWith("oracle");
    }

    public static boolean isDB2(Connection connection) 
        throws SQLException
    {
        String dbName = getDatabaseProductName(connection);
        return isDB2(dbName);
    }

    public static boolean isDB2(String dbName) throws SQLException
    {
        return dbName.toLowerCase().startsWith("db2");
    }
    
    public static boolean isPostgreSQL(Connection connection) 
        throws SQLException
    {
        String dbName = getDatabaseProductName(connection);
        return isPostgreSQL(dbName);
    }
 
    public static boolean isPostgreSQL(String dbName) throws SQLException
    {
        return dbName.toLowerCase().startsWith("postgresql");
    }
    
    public static boolean isHSQL(Connection connection) 
        throws SQLException
    {
        String dbName = getDatabaseProductName(connection);
        return isHSQL(dbName);
    }
 
    public static boolean isHSQL(String dbName) throws SQLException
    {
        return dbName.toLowerCase().startsWith("hsql");
    }

    public static boolean isDerby(Connection connection) 
        throws SQLException
    {
        String dbName = getDatabaseProductName(connection);
        return isDerby(dbName);
    }

    public static boolean isDerby(String dbName) throws SQLException
    {
        // Unlike the other tests, this one matches "derby" anywhere in the name, so "Apache Derby"
        // is recognized even though it does not start with that word.
        return dbName.toLowerCase().indexOf("derby") >= 0;
    }

    public static int getDBId(Connection conn) throws SQLException {
        String ptName = getDatabaseProductName(conn);
        int tmpDBId;
        
        // Tests run in this fixed order and the first match wins. Derby's substring test comes
        // last, so it only applies to names that no earlier prefix test claimed.
        if (isPostgreSQL(ptName)) {
            tmpDBId = DbBrand.POSTGRESQL;
        } else if (isDB2(ptName)) {
            tmpDBId = DbBrand.DB2;
        } else if (isMsSqlServer(ptName)) {
            tmpDBId = DbBrand.SQLSERVER;
        } else if (isMySQL(ptName)) {
            tmpDBId = DbBrand.MYSQL;
        } else if (isOracle(ptName)) {
            tmpDBId = DbBrand.ORACLE;
        } else if (isHSQL(ptName)) {
            tmpDBId = DbBrand.HSQL;
        } else if (isDerby(ptName)) {
            tmpDBId = DbBrand.DERBY;
        }        
        else {
            // An unrecognized name yields DbBrand.UNKNOWN, which addLimit rejects with an
            // SQLException.
            logger.warning("Cound not determine database brand, product name was '" + ptName + "', returning 'unknown'.");
            tmpDBId = DbBrand.UNKNOWN;
        }
        
        return tmpDBId;       
    }
    
    /**
     * This is necessary because of a bug in mySQL < 4.0 which does not allow
     * insert into foo (...) SELECT ... from foo. For mySQL 4.0 the problem
     * disappears.
     */
    public static boolean isOldMySQL(Connection connection) 
        throws SQLException
    {
        DatabaseMetaData    dbmd = connection.getMetaData();
        
        // Both conditions must hold: MySQL major version 3 gives true, 5 gives false, and any
        // non-MySQL product gives false whatever its version.
        if (dbmd.getDatabaseProductName().toLowerCase().startsWith("mysql") && 
            (dbmd.getDatabaseMajorVersion() < 4)) {
            return true;
        }
        
        return false;
        
    }
    
    /**
     * Returns true if it is possible to do "insert into foo (...) SELECT ...
     * FROM foo" Because of a bug in MySQL < 4.0, this is false for those
     * platforms. If true the database platform can do it.
     */
    public static boolean canInsertWithSelectFromSameTable(Connection connection)
        throws SQLException
    {
        return !isOldMySQL(connection);
    }

    /**
     * Decided from the product name alone: true for MySQL and PostgreSQL, false for every other
     * product.
     */
    public static boolean supportsLimitOffset(Connection connection)
        throws SQLException
    {
        return isMySQL(connection) || isPostgreSQL(connection);
    }
    
    public static boolean supportsSelectFromSelect(Connection connection)
        throws SQLException
    {
        return !isMySQL(connection);
    }

    /**
     * Return what kind of blob should be used, some drivers distinguish the
     * handling of byte[] and blob.
     * 
     * @return JDBCUtil.BLOBTYPE_BYTES or JDBCUtil.BLOBTYPE_BLOB.
     */
    public static int getBlobType(Connection connection) throws SQLException
    {
        // The connection is never consulted; every database gets BLOBTYPE_BLOB.
        return BLOBTYPE_BLOB;
    }
        
    // Builds a select statement that limits the number of elements returned
    // by the statement. Because various drivers have various different ways
    // of limiting max rows this must be handled per database.
    static public String addLimit(int dbId, boolean distinct, String columns, String from,
                                  String where, String orderBy, boolean ascending, int limit) 
        throws SQLException
    {
        StringBuffer sqlStatement = new StringBuffer();
        
        // PostgreSQL, MySQL, HSQL
        if (dbId == DbBrand.POSTGRESQL || dbId == DbBrand.MYSQL || dbId == DbBrand.HSQL) {
            // Trailing LIMIT form. For example, columns "id, name", from "t", where "a=1", orderBy
            // "id", ascending and limit 10 give "SELECT id, name FROM t WHERE a=1 ORDER BY id ASC
            // LIMIT 10". A null where or orderBy omits that clause, and ascending then has no
            // effect.
            sqlStatement.append("SELECT ");
            
            if (distinct) {
                sqlStatement.append("DISTINCT ");
            }
            
            sqlStatement.append(columns);
            sqlStatement.append(" FROM ");
            sqlStatement.append(from);

            if(where != null) {
                sqlStatement.append(" WHERE ");
                sqlStatement.append(where);
            } 
            if(orderBy != null) {
                sqlStatement.append(" ORDER BY ");
                sqlStatement.append(orderBy);
                sqlStatement.append(ascending ? " ASC" : " DESC");
            }
            
            sqlStatement.append(" LIMIT ");
            sqlStatement.append(limit);
        }
        else if (dbId == DbBrand.DB2) { // DB2
            // The row number is computed in an inner query and filtered outside, e.g. "SELECT *
            // FROM (SELECT id, ROW_NUMBER() OVER (ORDER BY id ASC) AS rownumber FROM t) AS foo
            // WHERE rownumber <= 10". The result carries an extra rownumber column. Without
            // orderBy the OVER clause is empty, so the database decides which rows are kept.
            sqlStatement.append("SELECT * FROM (SELECT ");
            
            if (distinct) {
                sqlStatement.append("DISTINCT ");
            }
            
            sqlStatement.append(columns);
            sqlStatement.append(", ROW_NUMBER() OVER (");
            
            if (orderBy != null) {
                sqlStatement.append("ORDER BY ");
                sqlStatement.append(orderBy);
                sqlStatement.append(ascending ? " ASC" : " DESC");
            }
            
            sqlStatement.append(") AS rownumber FROM ");
            sqlStatement.append(from);

            if (where != null) {
                sqlStatement.append(" WHERE ");
                sqlStatement.append(where);
            } 
            
            sqlStatement.append(") AS foo WHERE rownumber <= ");
            sqlStatement.append(limit);
        }
        else if (dbId == DbBrand.SQLSERVER) { // MS SQL Server
            // TOP n follows DISTINCT and comes before the column list, e.g. "SELECT DISTINCT TOP 5
            // id FROM t ORDER BY id DESC".
            sqlStatement.append("SELECT ");
            
            if (distinct) {
                sqlStatement.append("DISTINCT ");
            }

            sqlStatement.append("TOP ");
            sqlStatement.append(limit);
            sqlStatement.append(" ");
            
            sqlStatement.append(columns);
            sqlStatement.append(" FROM ");
            sqlStatement.append(from);
            
            if (where != null) {
                sqlStatement.append(" WHERE ");
                sqlStatement.append(where);
            } 

            if (orderBy != null) {
                sqlStatement.append(" ORDER BY ");
                sqlStatement.append(orderBy);
                sqlStatement.append(ascending ? " ASC" : " DESC");
            }
        }
        else if (dbId == DbBrand.ORACLE) { // Oracle
            // Same wrapping as DB2 except the inner query has no alias, so the statement ends with
            // ") WHERE rownumber <= 10" and also returns the rownumber column.
            sqlStatement.append("SELECT * FROM (SELECT ");
            
            if (distinct) {
                sqlStatement.append("DISTINCT ");
            }
            
            sqlStatement.append(columns);
            sqlStatement.append(", ROW_NUMBER() OVER (");
            
            if(orderBy != null) {
                sqlStatement.append("ORDER BY ");
                sqlStatement.append(orderBy);
                sqlStatement.append(ascending ? " ASC" : " DESC");
            }
            
            sqlStatement.append(") AS rownumber ");
            sqlStatement.append(" FROM ");
            sqlStatement.append(from);
            
            if(where != null) {
                sqlStatement.append(" WHERE ");
                sqlStatement.append(where);
            } 
            
            sqlStatement.append(") WHERE rownumber <= ");
            sqlStatement.append(limit);
        } else if (dbId == DbBrand.DERBY) { // Derby
            // Uses the standard FETCH FIRST clause, e.g. "SELECT id FROM t ORDER BY id ASC FETCH
            // FIRST 10 ROWS ONLY".
            sqlStatement.append("SELECT ");
            
            if (distinct) {
                sqlStatement.append("DISTINCT ");
            }
            sqlStatement.append(columns);
            sqlStatement.append(" FROM ");
            sqlStatement.append(from);
            
            if (where != null) {
                sqlStatement.append(" WHERE ");
                sqlStatement.append(where);
            } 

            if (orderBy != null) {
                sqlStatement.append(" ORDER BY ");
                sqlStatement.append(orderBy);
                sqlStatement.append(ascending ? " ASC" : " DESC");
            }

            sqlStatement.append(" FETCH FIRST ");
            sqlStatement.append(limit);
            sqlStatement.append(" ROWS ONLY");
        } else {
            // Any other id, including DbBrand.UNKNOWN, is rejected instead of producing a query
            // with no limit.
            throw new SQLException("Don't know how to handle limit in this db");
        }
        
        return sqlStatement.toString();
    }


    public static int getColumnSize(Connection connection,
                                    String schemaName,
                                    String tableName, String columnName)
        throws SQLException
    {
        // Get db meta data so table name and column name 
        // can be adjusted to database restrictions
        DatabaseMetaData dbData = connection.getMetaData();
        String dbProductName = dbData.getDatabaseProductName();
        int colSize = 0;           
        
        // Metadata lookups compare names literally, so names are folded to the case these products
        // store unquoted identifiers in: upper for Oracle, HSQL, Derby and DB2, lower for
        // PostgreSQL. Other products receive the names as passed, so "orders" becomes "ORDERS"
        // only on the first group.
        if (isOracle(dbProductName) || isHSQL(dbProductName) || isDerby(dbProductName) || isDB2(dbProductName)) {
            if (schemaName != null) {
                schemaName = schemaName.toUpperCase();
            }
            if (tableName != null) {
                tableName = tableName.toUpperCase();
            }
            if (columnName != null) {
                columnName = columnName.toUpperCase();
            }
        } else if (isPostgreSQL(dbProductName)) {
            if (schemaName != null) {
                schemaName = schemaName.toLowerCase();
            }
            if (tableName != null) {
                tableName = tableName.toLowerCase();
            }
            if (columnName != null) {
                columnName = columnName.toLowerCase();
            }
        }
        ResultSet rs = null;
        try {
            // Null catalog; the schema, table and column arguments act as patterns, so "_" and "%"
            // in them are wildcards. Only the first matching row is read.
            rs = dbData.getColumns( null, schemaName, tableName, columnName); 

            if (rs.next()) {
                colSize = rs.getInt("COLUMN_SIZE");           
            } else {
                // No matching column is an error rather than a size of 0.
                throw new SQLException("Can not get column size for " + columnName);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return colSize;
    }
    
    // Escapes a character as '#' followed by four hex digits.
    static protected String escapeChar(char c)
    {
        // toHexString gives lower-case digits without leading zeros. A char is at most 0xFFFF, so
        // the length is 1 to 4 and is padded to four: '#' (0x23) becomes "#0023" and a newline
        // (0xa) becomes "#000a". No char value reaches the default branch.
        String s = Integer.toHexString(c);

        switch(s.length()) {
        case 4 :
            return('#' + s);
        case 3 :
            return("#0" + s);
        case 2 :
            return("#00" + s);
        case 1 :
            return("#000" + s);
        default : 
            return("");
        }
    }            
    
    /**
     * Encodes a string for storage, truncated to at most maxLength
     * characters (-1 for no limit).
     */
    public static String encodeString(String s, int maxLength)
    {
        if (s == null) {
            return "";
        }
        
        // The configuration flag is read on every call. When set, text is stored as is and only
        // cut to length: "abcdef" with maxLength 4 gives "abcd". A negative maxLength disables the
        // cut.
        boolean utf8columns =
            Configuration.getBoolean(ConfigurationConstants.NAME____USE_UTF8_COLUMNS, false); 
                
        if (utf8columns) {
            if (maxLength >= 0 && s.length() > maxLength) {
                return s.substring(0, maxLength);
            } else {
                return s;
            }
        } else {       
            // Otherwise characters outside the plain Latin-1 range are escaped, and the limit
            // applies to the escaped length, not the original one.
            StringBuffer result = encodeStringForISO8859_1(s, maxLength);

            return result.toString();
        }
    }

    private static StringBuffer encodeStringForISO8859_1(String s, int maxLength)
    {
        // Fills a string buffer with the string including its characters as 
        // escaped codes (see escapeChar). Does not let the string buffer row
        // length exceed maxLength. If maxLength is -1, that second check is avoided.
        int len = s.length();
        StringBuffer result = new StringBuffer(len);

        char[] chars = new char[len];
        
        s.getChars(0, len, chars, 0);
        
        // Counts the characters already appended; it is only tracked when a limit is set.
        int j = 0;
        
        for(int i = 0; i < len; i++) {
            char c = chars[i];
            
            // An escaped character takes more than one character in
            // the database.
            String escapedString;
            
            // Escaped: control characters 0–31 and 127–159, the single quote, the backslash,
            // characters above 255 that Latin-1 cannot hold, and '#' itself. Escaping '#' means
            // every '#' in encoded text starts an escape that decodeString can reverse.
            if ((c <= 31) || 
                (c >= 127 && c <= 159) || 
                (c == '\'') || 
                (c == '\\') || 
                (c == '#') || 
                (c > 255)) {
                escapedString = escapeChar(c);
            } else {
                escapedString = String.valueOf(c);
            }
            
            int l = escapedString.length();
            
            if (maxLength > -1) {
                // Truncation never splits an escape. "a'b" with maxLength 6 appends "a" (j=1),
                // then "#0027" (j=6), and stops before "b" because 6+1 > 6, returning "a#0027".
                if (j + l > maxLength) {
                    // truncate
                    return result;
                } else {
                    j += l;
                }
            }
            
            result.append(escapedString);
        }
        
        return result;        
    }

    public static String encodeString(String s)
    {
        return encodeString(s, -1);
    }

    
    /**
     *  Decode a string as encoded by above method
     */
    
    public static String decodeString(String s)
    {
        // A null input gives null here, while encodeString turns null into "".
        if (s == null) {
            return null;
        }
        
        boolean utf8columns =
            Configuration.getBoolean(ConfigurationConstants.NAME____USE_UTF8_COLUMNS, false); 

        if (utf8columns) {
            return s;
        } else {            
            // Without any '#' nothing was escaped, so the string is returned unchanged.
            int index = s.indexOf('#');
    
            // check if we even need to escape
            if (index < 0) {
                return s;
            }
            
            int len = s.length();
            int end = 0;
            
            StringBuffer result = new StringBuffer(len);
            
            // Copies text up to each '#', then replaces a '#' plus four hex digits with the char
            // they encode. "x#0041y" appends "x", decodes "0041" to 'A', resumes at index 6 and
            // appends "y", giving "xAy".
            while (index >= 0 && end < len) {
                result.append(s.substring(end, index));
                end = index;
                
                // Fewer than four characters after '#' cannot form an escape, so the loop stops
                // with end at that '#' and the tail is copied unchanged below.
                if(len - index < 5) {
                    // break loop
                    end = index;
                    break;
                }
                
                // parse hex value
                String hexValue = s.substring(index + 1, index + 5);
                
                try {
                    char c = (char) Integer.parseInt(hexValue, 16);
                    
                    result.append(c);
                    
                    end = index + 5;
                    
                } catch (NumberFormatException e) { 
                    // this was not a valid hex value, continue
                    result.append('#');
                    
                    // On non-hex digits only the '#' is consumed and scanning resumes right after
                    // it, so "#zz99" is kept literally.
                    end = index + 1;
                }
                
                index = s.indexOf('#', end);
            }
            
            // Appends whatever follows the last escape handled, or the short tail left by the
            // break.
            if (end < len) {
                // append the rest
                result.append(s.substring(end));
            }
            
            return result.toString();
        }
    }

    
    
    /**
     * Trims a string on the right by space characters.
     */
    public static String trimTrailingSpaces(final String s)
    {   
        if (s == null) {
            return null;
        }
        
    // find the last character that is not a space and cut the string there
    int last = s.length() - 1;
    
    // Only the ' ' character counts: tabs and other whitespace are kept, and leading spaces are
    // untouched. "ab  " gives "ab", and "   " falls through the loop to "".
    for(int i = last; i>=0; i--) {
        if(!(s.charAt(i) ==  ' ')) {
        return s.substring(0, i + 1);
        }
    }
    
    // the string consists of spaces only
    return "";
    }

    
    /**
     * Get a new id value from the record whose primary key column has the
     * given value. The id value is stored in the idColumnName column of the record.
     * 
     * @return the current id value.
     */
    public static long getNewIdAndLock(Connection connection, 
                                       String tableName, 
                                       String idColumnName,
                                       String pkColumnName,
                                       int pkValue)
        throws SQLException
    {
        // Lock the database row by selecting it for update to serialize id
        // read/increment/write.
        long idValue = lockAndLoadId(connection, tableName, idColumnName, 
                                     pkColumnName, pkValue);
        
        // The caller gets the old value and the row keeps the value one higher. If the row holds
        // 41, this returns 41 and stores 42, which the next caller receives. The lock from the
        // SELECT lasts until the transaction ends, so the connection must not auto-commit for
        // other callers to be serialized.
        long nextIdValue = idValue + 1;
        
        // Write new id value.
        updateId(connection, tableName, idColumnName, nextIdValue, pkColumnName, pkValue);

        return idValue;
    }
    
    /**
     * Update the id counter of idcolumn to newIdValue.
     */
    public static void updateId(Connection connection, 
                                 String tableName, 
                                 String idColumnName,
                                 long newIdValue,
                                 String pkColumnName,
                                 int pkValue)
        throws SQLException
    {
        PreparedStatement pstmt = null;

        try {
            // Table and column names are concatenated into the SQL; only the new value and key are
            // bound as parameters.
            String updateStatement = "UPDATE " + tableName +
                " SET " + idColumnName + "=?" +
                " WHERE " + pkColumnName +"=?";
            
            pstmt = connection.prepareStatement(updateStatement);
                
            pstmt.setLong(1, newIdValue);
            pstmt.setInt(2, pkValue);
            
            // Exactly one row must change. Zero rows (no counter row) or several (a key column
            // that is not unique) raise EJBException with the full statement in the message.
            if (pstmt.executeUpdate() != 1) {
                throw new EJBException("Unable to update id value for " +
                                       "counter Table: "  + 
                                       tableName + 
                                       " NextIdCol: " + idColumnName +
                                       " NextIdValue: " + newIdValue +
                                       " PrimaryKeyCol: " + pkColumnName +
                                       " PrimaryKeyValue: " + pkValue +
                                       " Using statement: " + updateStatement);
            }
        }
        finally {
            close(pstmt);
        }
    }
    
    /**
     * Lock an id counter row and return the value of it.
     */
    public static long lockAndLoadId(Connection connection, 
                                      String tableName, 
                                      String idColumnName,
                                      String pkColumnName,
                                      int pkValue)
        throws SQLException
    {
        PreparedStatement pstmt = null;
        
        try {
            String selectStatement = getLockAndLoadIdSQL(connection, tableName,
                                                         idColumnName, 
                                                         pkColumnName);
            pstmt = connection.prepareStatement(selectStatement);
            pstmt.setInt(1, pkValue);
            
            ResultSet rs = pstmt.executeQuery();
                
            // The SELECT lists the key column first and the id column second, hence index 2; only
            // the first row is read.
            if (rs.next()) {
                // return id
                return rs.getLong(2);
            }
            else {
                throw new EJBException("No id counter present in the database for counter " +
                                       "Table: "  + tableName + 
                                       " NextIdCol: " + idColumnName +
                                       " PrimaryKeyCol: " + pkColumnName +
                                       " PrimaryKeyValue: " + pkValue +
                                       " Using statement: " + selectStatement);
            }
        }
        finally {
            close(pstmt);
        }
    }

    
    /**
     * The SELECT statement in the transaction is generated differently depending
     * on the dialect being run.
     */
    private static String getLockAndLoadIdSQL(Connection conn, 
                                         String tableName, 
                                         String idColumnName,
                                         String pkColumnName)
        throws SQLException
    {
        // Derby appends FOR UPDATE WITH RR. SQL Server gets its lock through table hints placed
        // right after the table name and before WHERE, e.g. "SELECT id, next FROM counters WITH
        // (UPDLOCK,ROWLOCK) WHERE id=?". Every other product gets a trailing FOR UPDATE.
        String selectStatement = "SELECT " + pkColumnName + 
        ", " + idColumnName + " FROM " + tableName;  
        
        if (isDerby(conn)) {
            selectStatement += " WHERE " + pkColumnName +
                "=? FOR UPDATE WITH RR";  
        } else if (isMsSqlServer(conn)) {
            selectStatement += " WITH (UPDLOCK,ROWLOCK) WHERE " + pkColumnName +
                "=?";  
        } else {
            selectStatement += " WHERE " + pkColumnName + "=? FOR UPDATE";
        }
        
        return selectStatement;
    }

    /**
     * Runs the update at once on its own statement through executeUpdate and always returns null,
     * so no statement is handed back.
     */
    public static PreparedStatement setStatement(Connection conn,
            String sql, Object[] values, 
            Level logLevel, Logger logger, String className, String methodName)
        throws SQLException
    {
        executeUpdate(conn, sql, values, logLevel, logger, className, methodName);
        return null;
    }

    public static void executeUpdate(Connection conn, 
                                     String sql, 
                                     Object[] values,
                                     Level logLevel, 
                                     Logger logger, String className, String methodName)
        throws SQLException
    {
        // Prepared, bound in order through setStatementSub, executed once, and closed even when
        // binding or execution fails; the update count is discarded.
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
        
            setStatementSub(pstmt, sql, values, logLevel, logger, className, methodName);
            
            pstmt.executeUpdate();
        }
        finally {
            close(pstmt);
        }
        
    }
    
    /**
     * Set a statement on a ps and batch it.
     */    
    public static void setStatement(PreparedStatement ps, String sql, 
            Object[] values, 
            Level logLevel, Logger logger, String className, String methodName)
        throws SQLException
    {
        // Binds this row's values and queues it. The caller later runs executeBatch with the
        // number of rows queued as batchSize.
        setStatementSub(ps, sql, values, logLevel, logger, className, methodName);
        ps.addBatch();
    }
    
    private static void setStatementSub(PreparedStatement ps,
            String sql, 
            Object[] values, 
            Level logLevel, Logger logger, String className, String methodName)
        throws SQLException
    
    {
        // Logging comes first, so when the level is enabled a marker-count mismatch throws before
        // any parameter is bound.
        logSqlStatement(logLevel, logger, className, methodName, sql, values);
        
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            
            // Parameters are 1-based, so values[i] goes to index i+1. A NullType entry binds SQL
            // NULL with its declared type code, because setObject has no type to infer from a
            // missing value.
            if (value instanceof NullType) {
                // Null values are set with their declared sql type.
                int type = ((NullType) value).getType();
                ps.setNull(i + 1, type);
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    /**
     * Read once when the class loads; separates the header line from the statement in the logged
     * text.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * If the level is loggable, logs the SQL statement with the values filled
     * in for the '?' markers. Throws IllegalArgumentException if the number of
     * '?' markers does not match the number of values.
     */
    private static final void logSqlStatement(Level level, Logger logger, 
                                              String clazz, String methodName, 
                                              String sqlWithQ, Object[] values)
    {
        // Everything below, including the marker-count checks, runs only when the level is enabled
        // for this logger.
        if(logger.isLoggable(level)) {
            StringBuffer result = new StringBuffer();
            
            result.append("SQL statement to execute: ");
            result.append(lineSeparator);
            
            int sqlLength = sqlWithQ.length();
            int valNo = 0, lastIdx = 0, nextIdx  = sqlWithQ.indexOf('?');
            
            // Each '?' is replaced by the next value, with String values in single quotes. "UPDATE
            // t SET a=? WHERE b=?" with {"x", 5} logs "UPDATE t SET a='x' WHERE b=5". Every '?'
            // counts, including one inside a quoted literal in the SQL.
            while((nextIdx != -1) && (valNo < values.length)) {
                result.append(sqlWithQ.substring(lastIdx, nextIdx));
                
                lastIdx = nextIdx + 1;
                
                Object value = values[valNo];
                valNo++;
                
                if(value instanceof String) {
                    result.append('\'');
                    result.append(value);
                    result.append('\'');
                }
                else {                
                    result.append(value);
                }
                
                if(lastIdx < sqlLength) {
                    // there is more, find next '?'
                    nextIdx = sqlWithQ.indexOf('?', lastIdx);
                }
                else {
                    // the loop predicate will fail now.
                    nextIdx = -1;
                }
            }
            
            if(lastIdx < sqlLength) {
                // append rest of the sql statement
                result.append(sqlWithQ.substring(lastIdx));
            }
            
            // The loop ends either when the markers or the values run out. A leftover marker means
            // more '?' than values; a leftover value means fewer.
            if(nextIdx != -1) {
                // the statement has more '?' than there were values.
                throw new IllegalArgumentException("Too many question marks in sql (expected " + values.length + ", sql was:" + sqlWithQ + ")");
            }
            
            if(valNo < values.length) {
                // the statement has fewer '?' than there were values.
                throw new IllegalArgumentException("Too few question marks in sql (expected " + values.length + ", sql was:" + sqlWithQ + ")");
            }
            
            // the debug string is ready, log it with the given level
            logger.logp(level, clazz, methodName, result.toString());
        }
    }    

    /**
     * Object used to inform setStatement of null column value.
     */
    public static class NullType
    {
        /**
         * Passed unchanged to PreparedStatement.setNull, so it should be a java.sql.Types code.
         */
        int type;
        public NullType(int type) {
            this.type = type;
        }
        
        public int getType() {
            return type;
        }
        
        /**
         * Gives logSqlStatement a readable placeholder for a NULL parameter, e.g. "Null
         * (type=4)".
         */
        public String toString() {
            return "Null  (type=" + type + ")";
        }
    }
    
    public static boolean isDeadlockException(Connection connection, SQLException e){        
        boolean ret = false;
        
        try{
            if(isOracle(connection)){                
                int errorCode = e.getErrorCode();
                // Checked only for Oracle. A failure while reading the product name is ignored,
                // and the checks below still run.
                ret = (errorCode == 60 || errorCode == 2049);
            }
            
        }
        catch(SQLException e1){
            // ignored
        }       

        // SQLState "40001" or "40XL1" counts on any product; otherwise so does a message
        // containing "deadlock" or "timed-out" in any case. These checks only ever set the result
        // to true, and only the exception itself is examined, not its chain.
        if ("40001".equals(e.getSQLState()) ||
                "40XL1".equals(e.getSQLState())) {
            ret = true;
        } else {
            // otherwise match the message text
            String message = e.getMessage();
            
            if(message != null &&
               (message.toLowerCase().indexOf("deadlock") != -1 ||
                message.toLowerCase().indexOf("timed-out") != -1 )){
                ret = true;
            }
        }
        return ret;
    }

    public static boolean isConnectionRetryException(SQLException exception)
    {
        // Only SQLState 08003 counts, the state turned into the "Connection does not exist"
        // RetryException below.
        return "08003".equals(exception.getSQLState());
    }

    public static void throwDeadlockExceptionOnDeadlock(Connection connection, SQLException e)
    throws DeadlockException{
        if(isDeadlockException(connection, e)){
            // The product name only decorates the message. If it cannot be read, "Unknown" is used
            // and the deadlock is still reported.
            String dbName = "Unknown";
            try{
                dbName = getDatabaseProductName(connection);
            }catch(SQLException ignore){                
            }
            throw new DeadlockException("Deadlock in transaction ("+dbName+")", e);
        }        
    }

    /**
     * Creates a new EJBException with the standard (DeadlockException or 
     * or RetryException) enclosed if it is of that type, and otherwise only
     * logs a warning and returns a normal EJBException without logging info on
     * it being thrown.
     */
    public static EJBException safeEjbOrDeadlockException(Connection connection, SQLException e) 
        throws EJBException
    {
        EJBException ejbException;
        
        // A null connection skips the whole deadlock test, message check included, while the retry
        // test needs only the exception. The result is returned, not thrown.
        if (connection != null && isDeadlockException(connection, e)) {
            ejbException = new EJBException(new DeadlockException(
                "Deadlock in transaction", e));
        } 
        else if (isConnectionRetryException(e)) {
            ejbException = new EJBException(new RetryException("Connection "
                    + "does not exist", e));
        } 
        else {
            ejbException = SqlExceptionHandler
                .convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
        return ejbException;
    }

    public static InvalidDatabaseSettingsException validateDatabase() 
    {
        InvalidDatabaseSettingsException exception = null;

        // Problems are collected instead of stopping at the first. The isolation check and the
        // MySQL engine check feed one exception, and null is returned when both pass. Lookup or
        // SQL failures also come back as a returned InvalidDatabaseSettingsException carrying
        // their message.
        try {
            DataSource dataSource = getDataSource();

            Connection connection = dataSource.getConnection();
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                // test transaction isolation setting
                int isolationLevel = connection.getTransactionIsolation();

                // Only READ_COMMITTED is accepted; both stricter and looser levels are reported.
                if (isolationLevel != Connection.TRANSACTION_READ_COMMITTED) {
                    String message = "The database transaction isolation level"
                            + " for the Dorvavia CM Server must be set to"
                            + " TRANSACTION_READ_COMMITTED";
                    
                    exception = new InvalidDatabaseSettingsException(message);
                    logger.log(Level.SEVERE, exception.getMessage(), exception);
                }
                
                if (JDBCUtil.isMySQL(connection)) {
                    // MySQL exposes the database as the connection's catalog, so
                    // information_schema.tables is filtered by table_schema equal to that catalog.
                    String catalog = connection.getCatalog();
                    ps = connection
                            .prepareStatement("select table_name, engine from "
                                    + "information_schema.tables where "
                                    + "table_schema=?");
                    ps.setString(1, catalog);
                    rs = ps.executeQuery();

                    Set tableNames = new HashSet();
                    
                    // the following tables used by Dorvavia must use
                    // the InnoDB engine
                    String[] innoDbTables = new String[]{
                            "acl", 
                            "aclData", 
                            "aclOwner", 
                            "attributeid", 
                            "component", 
                            "contentfile", 
                            "contentlocks",
                            "contentref", 
                            "eventinfo", 
                            "eventinfoqueue", 
                            "externalids", 
                            "groupData", 
                            "groupMember", 
                            "groupOwner", 
                            "idcounters", 
                            "installationinfo", 
                            "majorinfo", 
                            "minorinfo", 
                            "registeredusers", 
                            "sessioninfo", 
                            "tagid", 
                            "taginfo", 
                            "versioninfo"
                    };
                    
                    // Lower-cased so that the check below ignores case: "aclData" matches a table
                    // listed as "acldata". Listed tables that do not exist produce no message, and
                    // unlisted tables are never checked.
                    for (int i = 0; i < innoDbTables.length; i++) {
                        tableNames.add(innoDbTables[i].toLowerCase());
                    }
                    
                    StringBuilder sb = new StringBuilder();

                    while (rs.next()) {
                        String tableName = rs.getString(1);

                        if (tableNames.contains(tableName.toLowerCase())) {
                            String engine = rs.getString(2);

                            // Any engine other than InnoDB, in any case, adds one line naming the
                            // table and its engine; a null engine is reported as 'null'.
                            if ("InnoDB".equalsIgnoreCase(engine) == false) {
                                sb.append("Unsupported database engine for "
                                        + "table '");
                                sb.append(tableName);
                                sb.append("', should be 'InnoDB' but is '");
                                sb.append(engine);
                                sb.append("'.\n");
                            }
                        }
                    }

                    if (sb.length() > 0) {
                        // When both checks fail, the isolation message and the engine lines are
                        // joined with a newline into one new exception.
                        exception = new InvalidDatabaseSettingsException((exception != null
                                ? exception.getMessage() + "\n" : "") + sb.toString());
                    }
                }
            } finally {
                // The result set and statement close quietly. An SQLException from
                // connection.close still reaches the catch below and is reported like a failed
                // check.
                close(ps, rs);
                connection.close();
            }
            
            if (exception != null) {
                logger.log(Level.SEVERE, exception.getMessage(), exception);
            }
            
            return exception;
        } catch (SQLException e) {
            // The returned exception carries only the driver's message, while the log line adds
            // the context.
            String message = "Couldn't verify database settings: " + e.getMessage(); 

            logger.log(Level.SEVERE, message, e);
            
            return new InvalidDatabaseSettingsException(e.getMessage());            
        } catch (NamingException e) {
            String message = "Couldn't find datasource for Dorvavia CM Server: " + e.getMessage(); 
            
            logger.log(Level.SEVERE, message, e);
            
            return new InvalidDatabaseSettingsException(e.getMessage());
        }
    }
    
}
