/*
 * Runs schema work against the data source: creating tables, inserting initial data, dropping
 * tables, upgrading from a given version, and fetching one database statistic at a time.
 * setSessionContext must run first, because it sets the data source, database brand and
 * brand-specific SQL that the other methods use. Each method that touches the database opens its
 * own connection and closes it in a finally block. Statistics are addressed by a flat index over
 * the groups in DbStatisticsSQL.ALL_STATEMENTS, and resolveNextDbDataStatStatement turns an index
 * into the first index of the following group, so a caller can step from group to group.
 */
package com.dorvavia.ejb.installation;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.sql.BrandedSQL;
import com.dorvavia.ejb.sql.DbBrand;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.ejb.xdoclet.XDocletDataSource;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.sql.DataSource;

/**
 * Installation management session bean.
 */
public class InstallationManagementBean implements SessionBean, XDocletGlobalSettings, XDocletDataSource
{
    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Null until setSessionContext runs; every database method gets its connection from here.
     */
    protected DataSource _dataSource;
    /**
     * Passed to BrandedSQL, which supplies the create, insert and drop statement lists.
     */
    protected DbBrand _dbBrand;
    protected BrandedSQL _brandedSql;

    public void setSessionContext(SessionContext ctx)
    {
        // The brand is read from this data source, so the data source must be obtained first; the
        // BrandedSQL built from the brand then serves createTables, insertInitalData and
        // dropTables.
        _dataSource = EjbUtil.getDataSource();          
        _dbBrand = EjbUtil.getDbBrand(_dataSource);
        _brandedSql = new BrandedSQL(_dbBrand);
    }

    public void ejbActivate()
    {
    }

    public void ejbPassivate()
    {
    }

    public void ejbCreate() throws CreateException
    {
    }

    public void ejbRemove()
    {
    }
    
    public void upgrade(ProductVersion fromVersion)
        throws TooOldForUpgradeException
    {
        // When the from-version was auto-detected (isPreInstallationInfo), the log adds that it
        // only shares the data format of the installed version.
        LOG.info("Performing upgrade from version " + fromVersion + " to "
                + ProductVersion.CODE  + (fromVersion.isPreInstallationInfo() ?
                ". NOTE! The \"from version\" is auto detected and may not be " +
                "the exact installed  version. It is a version with the same data " +
                "format as the installed version." : ".") );
        
        Connection connection = null;
        
        try {
            connection = _dataSource.getConnection();
            
            // A TooOldForUpgradeException from here is not caught and reaches the caller; only
            // SQLException is handled below.
            DbUpgrade.upgrade(connection, fromVersion);
        } catch (SQLException e) {
            // The SQL error is converted and handed to EjbUtil.severe together with the log, and
            // the method then returns without rethrowing it here.
            Exception e2 = SqlExceptionHandler.convertSqlExceptionToEjbException(e);
            
            EjbUtil.severe("Could not perform upgrade: " + e.getMessage(), e2, LOG);
            
            return;
        } finally {
            // Runs on every path, including the early return, so the connection is released.
            JDBCUtil.close(connection);
        }        
    }
    
    public void createTables()
    {        
        Connection connection = null;
        Statement statement = null;
        List sql = null;

        LOG.info("Creating tables.");
        
        try {
            connection = _dataSource.getConnection();
            
            // Turning auto-commit off keeps the driver from committing each create statement on
            // its own.
            if (connection.getAutoCommit()) {
                
                LOG.info("Auto commit was true, setting it to false before creating tables.");
                connection.setAutoCommit(false);
            }
            
            statement = connection.createStatement();
            // sql stays null if the connection or statement cannot be created, and the failure
            // message then shows null instead of the statement list.
            sql = _brandedSql.getCreateTables();
            
            JDBCUtil.executeUpdates(statement, sql);
        } catch (SQLException e) {
            Exception e2 = SqlExceptionHandler.convertSqlExceptionToEjbException(e);
            
            EjbUtil.severe("Could not create tables, execute failed: " + sql, e2, LOG);
            
            return;
        } finally {
            JDBCUtil.close(connection, statement);
        }
    }
    

    public void insertInitalData()
    {
        Connection connection = null;
        Statement statement = null;
        List sql = null;

        LOG.info("Inserting inital data.");

        try {
            // Unlike createTables and dropTables, auto-commit is left as the pool hands it out.
            connection = _dataSource.getConnection();
            statement = connection.createStatement();
            sql = _brandedSql.getInsertInitalData();
            
            JDBCUtil.executeUpdates(statement, sql);

        } catch (SQLException e) {
            Exception e2 = SqlExceptionHandler.convertSqlExceptionToEjbException(e);
            
            EjbUtil.severe("Could not insert inital data, execute failed: " + sql, e2, LOG);
            
            return;
        } finally {
            JDBCUtil.close(connection, statement);
        }
    }
    
    /**
     * Unlike createTables and insertInitalData, an SQLException is not caught here and propagates
     * to the caller.
     */
    public void dropTables()
        throws SQLException
    {
        Connection connection = null;
        Statement statement = null;
        List sql = null;

        LOG.info("Dropping tables.");

        try {
            connection = _dataSource.getConnection();

            if (connection.getAutoCommit()) {
                LOG.info("Auto commit was true, setting it to false before dropping tables.");

                connection.setAutoCommit(false);
            }
            
            sql = _brandedSql.getDropTables();
            
            // Each drop statement's name is trimmed and upper-cased before the lookup, so a match
            // needs these sets to hold the upper-case form.
            Set existingTables = JDBCUtil.getTableNames(connection);
            Set existingSequences = JDBCUtil.getSequenceNames(connection);
            
            // Removes, through the iterator, each DROP TABLE or DROP SEQUENCE statement whose
            // object is absent; any other statement stays. Example: with [DROP TABLE a, DROP
            // SEQUENCE s] and only table A present, the sequence statement is removed and one
            // statement runs.
            for (Iterator it = sql.iterator(); it.hasNext(); ) {
                String sqlStatement = (String) it.next();
                
                if (sqlStatement.startsWith("DROP TABLE ")) {
                    // The name is everything after the prefix, so "DROP TABLE users " gives "users
                    // ", which becomes USERS for the lookup.
                    String tableName = sqlStatement.substring("DROP TABLE ".length());
                    
                    if (!existingTables.contains(tableName.trim().toUpperCase())) {
                        it.remove();
                        
                        LOG.info("Not dropping " + tableName + " since no such table exists in DB");
                    } else {
                        LOG.info("Dropping table: " + tableName);
                    }
                } else if (sqlStatement.startsWith("DROP SEQUENCE ")) {
                    String sequenceName = sqlStatement.substring("DROP SEQUENCE ".length());
                    
                    if (!existingSequences.contains(sequenceName.trim().toUpperCase())) {
                        it.remove();
                        
                        LOG.info("Not dropping " + sequenceName + " since no such sequence exists in DB");
                    } else {
                        LOG.info("Dropping sequence: " + sequenceName);
                    }
                }
            }

            // When every statement was filtered out, no statement is created and nothing runs.
            if (sql.size() > 0) {
                statement = connection.createStatement();

                JDBCUtil.executeUpdates(statement, sql);
            }
        } finally {
            JDBCUtil.close(connection, statement);
        }
    }
    
    public void importSystemContent()
        throws Exception
    {
    }

    /**
     * Returns null for a negative or out-of-range index. Otherwise the map holds the statement's
     * label (element 0) mapped to the first column of the first row of its query (element 1); a
     * query with no rows, or an SQLException, which is only logged, gives an empty map.
     */
    public Map getDbDataStats(int statisticsStatement) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        Map dbStatsMap = new HashMap();
        String[] statementSql = null;

        if (statisticsStatement >= 0 
            && (statementSql = getDbStatement(statisticsStatement))!= null) {
            try {
                connection = _dataSource.getConnection();
                // The inner finally closes the result set before the outer finally closes the
                // connection and statement.
                try {
                    statement = connection.prepareStatement(statementSql[1]);
                    resultSet = statement.executeQuery();

                    if(resultSet.next()) {
                        dbStatsMap.put(statementSql[0], resultSet.getString(1));
                    }
                } finally {
                    JDBCUtil.close(resultSet);
                }
            } catch (SQLException e) {
                LOG.logp(Level.WARNING, InstallationManagementBean.class.getName(), "getDbDataStats", "Error getting db stats.", e);
            } finally {
                JDBCUtil.close(connection, statement);
            }
        } else {
            return null;
        }

        return dbStatsMap;
    }

    /**
     * Counts statements across the groups in order. With groups of sizes 2 and 3, index 3 is the
     * second statement of the second group; an index at or beyond the total gives null.
     */
    private String[] getDbStatement(int index) {
        String[][] statements;
        int n = 0;

        for (int i = 0; i < DbStatisticsSQL.ALL_STATEMENTS.length; i++) {
            statements = DbStatisticsSQL.ALL_STATEMENTS[i];
            for (int j = 0; j < statements.length; j++) {
                if (n == index) {
                    return statements[j];
                }
                n++;
            }
        }
        return null;
    }
    
    /**
     * return next statement number 
     */
    public int resolveNextDbDataStatStatement(int index) {
        // After the inner loop, n counts every statement up to the end of the group holding index,
        // which is the first index of the next group. With group sizes 2 and 3, index 1 gives 2,
        // while index 3 lies in the last group and gives -1; a negative or too-large index also
        // gives -1.
        String[][] statements;
        int n = 0;
        
        for (int i = 0; i < DbStatisticsSQL.ALL_STATEMENTS.length; i++) {
            statements = DbStatisticsSQL.ALL_STATEMENTS[i];
            boolean indexHit = false;
            
            for (int j = 0; j < statements.length; j++) {
                if (n == index) {
                    indexHit = true;
                }
                n++;
            }

            if (indexHit) {
                if(i == DbStatisticsSQL.ALL_STATEMENTS.length - 1) {
                    return -1;
                } else {
                    return n;
                }
            }
        }
        return -1;
    }
}
