/*
 * Keeps, as a one-instance entity bean with key 0, the product version recorded for the database,
 * next to the version of the running code. setEntityContext resolves the data source, database
 * brand, brand-specific SQL and code version. ejbLoad then clears any pending changes, runs
 * database validation and reads the highest version row from installationinfo, or infers a version
 * from the schema when that table is absent. clear and setDataVersionToCodeVersion only set
 * in-memory flags; ejbStore applies them by deleting all rows first, then creating the table if
 * needed and appending one version row. Creation and removal through the container are refused.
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
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.sql.DataSource;

public class InstallationInfoBean
    implements EntityBean, XDocletGlobalSettings, XDocletDataSource
{
    /**
     * Shared by all instances; every load and store error is reported through EjbUtil.severe with
     * this logger.
     */
    private static final Logger LOG = LogUtil.getLog();

    /**
     * The primary key (and only possible value) for the entity bean.
     */
    public final static Integer SINGLETON_KEY = new Integer(0);
    
    /**
     * The current datasource.
     */
    protected DataSource _dataSource;

    /**
     * The current code version, initialized to the version of the currently 
     * running binaries. 
     */
    protected ProductVersion _codeProductVersion;
     
    /**
     * The current database brand.
     */
    protected DbBrand _dbBrand;
    
    /**
     * SQL statements for the current database.
     */
    protected BrandedSQL _brandedSql;

    /**
     * Did the product version change? Fill in new information in the
     * installationinfo table.
     */
    private boolean _doNewVersion;

    /**
     * Was the instance cleared? Drop all existing data in the table.
     */
    private boolean _doClear;

    /**
     * New UNIX timestamp to be set in the instance. (-1 if not going to be set.) 
     */
    private int _newUpToDateTimestamp;
    
    /**
     * The product version where the current instance is certified.
     * initialized in ejbLoad.
     */
    private ProductVersion _productVersion;

    /**
     * Holds the result of JDBCUtil.validateDatabase from the latest ejbLoad; validateDatabase
     * throws only when it is non-null.
     */
    private InvalidDatabaseSettingsException _databaseValidationException;
    
    /**
     * Runs once per bean instance, before any load or store. It sets the data source, brand and
     * SQL helper that ejbLoad and ejbStore rely on.
     */
    public void setEntityContext(EntityContext ctx) 
    {
        // this bean needs to initialize if it is "destroyed" and recreated.
        _dataSource = EjbUtil.getDataSource();

        // The brand is taken from the data source, and the BrandedSQL built from it supplies the
        // table-creation and delete-all statement lists used in ejbStore.
        _dbBrand = EjbUtil.getDbBrand(_dataSource);
        LOG.info("The db brand of the datasource is '" + _dbBrand.getName() + 
            "'.");
        _brandedSql = new BrandedSQL(_dbBrand);

        // Fails at setup if the binaries carry no parsed version. A null CODE with a non-null
        // CODE_STRING is reported as a malformed string, and both null gives the shorter message.
        // Every comparison and insert later depends on _codeProductVersion.
        if (ProductVersion.CODE == null)
        {
            String msg = "Distribution error, code has no version";
            if (ProductVersion.CODE_STRING != null) {
                msg = msg + ", probably malformed version string: \""
                    + ProductVersion.CODE_STRING + "\"";
            }             
            throw new EJBException(msg);
        }
        _codeProductVersion = ProductVersion.CODE; 
        LOG.info("The Dorvavia version is '" + _codeProductVersion + "'.");
    }
    
    /**
     * Only the data source is released; brand, SQL helper and code version stay until the next
     * setEntityContext overwrites them.
     */
    public void unsetEntityContext()
    {
        _dataSource = null;
    }

    public void ejbActivate() {}
    public void ejbPassivate() {}

    /**
     * Rebuilds the state from the database each time the container loads the bean, so a clear or
     * version change not yet stored is discarded.
     */
    public void ejbLoad()
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;

        try
        {
            conn = _dataSource.getConnection();

            // Reset before any query. _productVersion stays UNKNOWN unless the table read or
            // schema detection below assigns it.
            _doClear = false;
            _doNewVersion = false;
            _productVersion = ProductVersion.UNKNOWN;
            _newUpToDateTimestamp = -1;
            
            // The validation result is kept, not thrown, so loading still succeeds with invalid
            // settings. Callers only see the problem through validateDatabase().
            _databaseValidationException = JDBCUtil.validateDatabase();
            
            // get the current db version
            try
            {
                if (tableExists(conn, "installationinfo")) {
                    stmt = conn.createStatement();

                    // get the data version with the newest update
                    String query =
                    "SELECT generation, major, minor FROM installationinfo " +
                    "ORDER BY generation DESC, major DESC, minor DESC";                
                    // Ordering descending on generation, then major, then minor puts the highest
                    // version first. For example, rows (9,5,0) and (9,7,0) yield 9.7.0, whatever
                    // order they were written in.
                    resultSet = stmt.executeQuery(query);

                    // An existing but empty table means UNINSTALLED, which is distinct from
                    // UNKNOWN (nothing could be read).
                    if (resultSet.next()) {
                        _productVersion = 
                            new ProductVersion(
                                resultSet.getInt("generation"),
                                resultSet.getInt("major"),
                                resultSet.getInt("minor"));
                    } else {
                        // An installation info table exists, zero rows...
                        _productVersion = ProductVersion.UNINSTALLED;
                    }
                    // Returning here skips schema detection whenever the table exists; the inner
                    // finally closes the statement and result set, and the outer one closes the
                    // connection.
                    return;
                }
            }
            catch (SQLException ex)
            {
                Exception exceptionToThrow = 
                    SqlExceptionHandler.convertSqlExceptionToEjbException(ex);

                EjbUtil.severe(
                    "Could not get information from 'installationInfo' table: " +
                    ex.getMessage(), exceptionToThrow, LOG);
            }
            finally
            {
                JDBCUtil.close(stmt, resultSet);
            }

            // no usable installationinfo table, detect the version from the schema
            try
            {
                // Reached when installationinfo is absent, and also after a failed table read if
                // EjbUtil.severe returns normally.
                _productVersion = detectVersion(conn);
            }
            catch (SQLException ex)
            {
                Exception exceptionToThrow = 
                    SqlExceptionHandler.convertSqlExceptionToEjbException(ex);

                EjbUtil.severe(
                    "Could not detect version: " + ex.getMessage(),
                    exceptionToThrow, LOG);
            }
        }
        catch (SQLException ex)
        {   
            Exception exceptionToThrow = 
                SqlExceptionHandler.convertSqlExceptionToEjbException(ex);
            EjbUtil.severe(
                "Could create connection to data source: " + ex.getMessage(),
                exceptionToThrow, LOG);
        }
        finally
        {
            // A single close covers the connection used by both the table read and the schema
            // detection.
            JDBCUtil.close(conn);
        }
    }

    /**
     * Applies pending changes in a fixed order: clear first, then the version insert. After
     * clear() followed by setDataVersionToCodeVersion() in the same transaction, ejbStore deletes
     * all rows and then writes the code version. With neither flag set, nothing touches the
     * database.
     */
    public void ejbStore()
    {
        // store empty data
        if (_doClear)
        {
            LOG.info(
                    "Deleting all info from installationinfo table.");

            Connection conn = null;
            Statement stmt = null;
            List stmts = null;

            try
            {
                conn = _dataSource.getConnection();

                // When the table is missing, the delete is skipped; _doClear is reset as long as
                // no SQLException occurred.
                if (tableExists(conn, "installationinfo")) {
                    stmt = conn.createStatement();
                    stmts = _brandedSql.getInfoDeleteAll();
                    JDBCUtil.executeUpdates(stmt, stmts);
                }

                _doClear = false;
            }
            catch (SQLException ex)
            {
                Exception exceptionToThrow = 
                    SqlExceptionHandler.convertSqlExceptionToEjbException(ex);
                
                // stmts is still null in this message if the failure came from getConnection or
                // the metadata lookup, before getInfoDeleteAll ran.
                EjbUtil.severe(
                    "Could not delete installation info data, execute failed: " +
                    stmts, exceptionToThrow, LOG);
            }
            finally
            {
                // This connection is closed here; the version write below opens its own.
                JDBCUtil.close(conn, stmt);
            } 
        }

        // store new version
        if (! _doNewVersion) {
            return;
        }

        Connection conn = null;
        try
        {
            conn = _dataSource.getConnection();
            
            // The table is created only when absent, using the brand-specific statement list.
            if (! tableExists(conn, "installationinfo")) {
                LOG.info("Creating 'installationinfo' table.");
    
                Statement stmt = null;
                List stmts = _brandedSql.getInfoCreateTables();
    
                try
                {
                    // Auto-commit is switched off only when it was on; the INSERT below then runs
                    // on this same connection with that setting.
                    if (conn.getAutoCommit()) {
                        LOG.info("Auto commit was true, setting it to false before " +
                                "creating table.");
    
                        conn.setAutoCommit(false);
                    }
    
                    stmt = conn.createStatement();
    
                    JDBCUtil.executeUpdates(stmt, stmts);
                    
                }
                catch (SQLException ex)
                {
                    Exception exceptionToThrow = 
                        SqlExceptionHandler.convertSqlExceptionToEjbException(ex);
    
                    EjbUtil.severe("Could not create table, execute failed: "
                            + stmts, exceptionToThrow, LOG);
                }
                finally
                {
                    JDBCUtil.close(stmt);
                }
            }
            
            LOG.info("Writing product version information to the database (" + 
                    _productVersion + ", " + _newUpToDateTimestamp + ").");

            Statement stmt = null;

            try
            {
                stmt = conn.createStatement();
                // All four values are ints and are concatenated unquoted, for example VALUES (9,
                // 7, 0, T) for version 9.7.0 at timestamp T. Rows are only appended, so ejbLoad
                // picks the highest version, not the newest row.
                stmt.executeUpdate(
                                "INSERT INTO installationinfo "
                                        + "(generation, major, minor, timestamp) VALUES ("
                                        + _productVersion.getGeneration()
                                        + ", "
                                        + _productVersion.getMajor()
                                        + ", "
                                        + _productVersion.getMinor()
                                        + ", "
                                        + _newUpToDateTimestamp + ")");
            }
            catch (SQLException ex)
            {
                Exception exceptionToThrow = 
                    SqlExceptionHandler.convertSqlExceptionToEjbException(ex);
                EjbUtil.severe(
                    "Could not write to table 'installationinfo': " +
                    ex.getMessage(), exceptionToThrow, LOG);
            }
            finally
            {
                JDBCUtil.close(stmt);
            }

            // The flags are reset after the insert attempt, so a later ejbStore without new
            // changes writes no second row.
            _doNewVersion = false;

            _newUpToDateTimestamp = -1;
        }
        catch (SQLException ex)
        {
            // Unlike the other handlers, this passes the raw SQLException to EjbUtil.severe
            // without converting it.
            EjbUtil.severe(
                    "Could not create connection to data source: " + ex.getMessage(),
                    ex, LOG);
        }
        finally
        {
            JDBCUtil.close(conn);
        }
    }
    
    /**
     * Always throws; the only instance is reached through ejbFindByPrimaryKey with SINGLETON_KEY.
     */
    public Integer ejbCreate() throws CreateException
    {
        throw new CreateException(
                "This Bean does not support creation, use findByPrimaryKey " +
                "to get the single instance.");
    }

    public void ejbPostCreate() {}

    public void ejbRemove() throws RemoveException
    {
        throw new RemoveException("This Bean does not support removal.");
    }

    /**
     * Any key other than 0 is rejected; a null key is also rejected, since
     * SINGLETON_KEY.equals(null) is false.
     */
    public Integer ejbFindByPrimaryKey(Integer key) throws FinderException
    {
            if (!SINGLETON_KEY.equals(key)) {
                    throw new FinderException("Did not find key '" + key + 
                            "', the only existing one is '" + SINGLETON_KEY + "'.");
            } else {
                    return key;
            }
    }

    // local methods

    public void setDataVersionToCodeVersion()
    {
        // Does nothing when an update is already pending or the data already matches the code, so
        // repeated calls in one transaction keep the first timestamp. For example, data at 9.6.0
        // with code at 9.7.0 schedules a 9.7.0 row.
        if (_doNewVersion || _codeProductVersion.equals(_productVersion)) {
            return;
        }

        _doNewVersion = true;
        _productVersion = _codeProductVersion;
        // Milliseconds divided by 1000 give UNIX seconds, which are narrowed to int to match the
        // field and the INSERT.
        _newUpToDateTimestamp = (int) ((System.currentTimeMillis() / 1000));
    }

    /**
     * Clears the whole installation info table.
     */
    public void clear() {
        // Data that is already UNINSTALLED schedules no delete.
        if (_productVersion.isUninstalled()) {
            return;
        }

        _doClear = true;
        // Cancels any pending version write, so the following store does not re-insert a row for
        // data that is being cleared.
        _doNewVersion = false;

        _productVersion = ProductVersion.UNINSTALLED;
        _newUpToDateTimestamp = -1;
    }

    public ProductVersion getDataVersion()
    {
        return _productVersion;
    }

    /**
     * Throws a new exception that wraps the stored one and keeps its message; returns normally
     * when the last load found no problem.
     */
    public void validateDatabase() throws InvalidDatabaseSettingsException {
        if (_databaseValidationException!=null) {
            throw new InvalidDatabaseSettingsException(
                _databaseValidationException.getMessage(), 
                _databaseValidationException);
        }
    }

    public ProductVersion getCodeVersion()
    {
        return _codeProductVersion;
    }

    /**
     * The table counts as present when JDBCUtil.getTableName finds it through the connection's
     * metadata and returns a non-null name.
     */
    private static boolean tableExists(Connection conn, String tableName)
        throws SQLException
    {
        DatabaseMetaData metaData = conn.getMetaData();

        return null != JDBCUtil.getTableName(metaData, tableName);
    }
    
    /**
     * Probes from the newest marker down and returns the first match, so a schema with both the
     * 9.5.0 and 9.7.0 markers reports 9.7.0. An installed schema with none of the markers is
     * 9.0.0, and one with no version at all is UNINSTALLED. A new marker must go above 9.7.0 to
     * keep the newest-first order.
     */
    private static ProductVersion detectVersion(Connection connection) throws SQLException 
    {
        if (!DbUpgrade.hasAnyVersion(connection)) {
            return ProductVersion.UNINSTALLED;
        }
        
        if (DbUpgrade.hasUpdate_9_7_0(connection)) {
            return new ProductVersion(9, 7, 0);
        }
        
        if (DbUpgrade.hasUpdate_9_6_0(connection)) {
            return new ProductVersion(9, 6, 0);
        }
        
        if (DbUpgrade.hasUpdate_9_5_0(connection)) {
            return new ProductVersion(9, 5, 0);
        }
        
        if (DbUpgrade.hasUpdate_9_4_3(connection)) {
            return new ProductVersion(9, 4, 3);
        }
        
        if (DbUpgrade.hasUpdate_9_3_0(connection)) {
            return new ProductVersion(9, 3, 0);
        }
        
        return new ProductVersion(9, 0, 0);
    }
}
