/*
 * Static helpers that turn checked naming and SQL failures into logged EJBExceptions.
 * getDataSource and getDbBrand send their failures through severe, which logs at SEVERE and then
 * throws, so a lookup or connection failure reaches callers as an EJBException carrying the
 * original as its cause.
 */
package com.dorvavia.ejb;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.sql.DbBrand;
import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class EjbUtil
{
    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Always throws after logging, so it never returns normally.
     */
    public static void severe(String m, Exception e, Logger LOG) throws EJBException
    {
        LOG.log(Level.SEVERE, m, e);
        
        throw new EJBException(m, e);
    }
    
    public static void severe(String m, Logger LOG) throws EJBException
    {
        LOG.log(Level.SEVERE, m);
        
        throw new EJBException(m);
    }
    
    public static DataSource getDataSource() throws EJBException
    {
        try
        {
            return JDBCUtil.getDataSource();
        }
        catch (NamingException e)
        {
            // Since severe always throws, the following throw only satisfies Java's rule that a
            // non-void method must end in a return or throw.
            severe("Naming context lookup data source failed: " + e.getMessage(), e, LOG);

            // not reached.
            throw new EJBException("Reached an unreachable section of code, very strange.");
        }
    }

    public static DbBrand getDbBrand(DataSource ds) throws EJBException
    {
        Connection con = null;
        try
        {
            // The connection is opened only so DbBrand can inspect it; finally closes it both on
            // success and when severe throws.
            con = ds.getConnection();

            DbBrand dbBrand = new DbBrand(con);

            LOG.fine("The db brand of the datasource is '" + dbBrand.getName() + "'.");
            
            return dbBrand;
        }
        catch (SQLException e)
        {
            severe("Could not get brand name for database: " + e.getMessage(), e, LOG);

            // not reached.
            throw new EJBException("Reached an unreachable section of code, very strange.");
        }
        finally
        {
            JDBCUtil.close(con);
        }
    }

}
