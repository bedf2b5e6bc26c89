/*
 * Identifies a database brand by an integer id and maps it to the short name that BrandedSQL uses
 * as its key prefix. The id comes either from a live connection through JDBCUtil, or from matching
 * one of the known names. Ids index the NAMES table, so name lookups hold only for ids 0 to 8.
 */
package com.dorvavia.ejb.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DbBrand
{
    public final static int UNKNOWN        = 0;
    public final static int ANSI_SQL99     = 1;
    public final static int POSTGRESQL     = 2;
    public final static int DB2            = 3;
    public final static int MYSQL          = 4;
    public final static int SQLSERVER      = 5;
    public final static int ORACLE         = 6;
    public final static int HSQL           = 7;
    public final static int DERBY          = 8;

    /**
     * Indexed by the constants above; the static block fills all nine slots, so the order of its
     * assignments does not matter.
     */
    private final static String[] NAMES = new String[9];
    
    static
    {
        NAMES[UNKNOWN]    = "unknown";
        NAMES[ANSI_SQL99] = "ansi";
        NAMES[POSTGRESQL] = "postgresql";
        NAMES[DB2]        = "db2";
        NAMES[SQLSERVER]  = "sqlserver";
        NAMES[MYSQL]      = "mysql";
        NAMES[ORACLE]     = "oracle";
        NAMES[HSQL]       = "hsqldb";
        NAMES[DERBY]      = "derby";
    }
    
    private int _id;
    
    /**
     * Guesses dbBrandId. 
     */
    public DbBrand(Connection connection) throws SQLException
    {
        _id = JDBCUtil.getDBId(connection);
    }
    
    /**
     * Borrows a connection only to detect the brand, and closes it in finally, also when detection
     * throws.
     */
    public DbBrand(DataSource dataSource) throws SQLException
    {
        Connection connection = null;

        try {
            connection = dataSource.getConnection();
            _id = JDBCUtil.getDBId(connection);
        } finally {
            JDBCUtil.close(connection);
        }
    }
    
    public DbBrand(String name) throws IllegalArgumentException
    {
        // The match is exact and case-sensitive; "unknown" is accepted too and yields id 0.
        for (int i=0; i<NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                _id = i;
                return;
            }
        }
        throw new IllegalArgumentException("Name '" + name + "' is not a valid db name.");
    }
    
    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return NAMES[_id];
    }

    public static String getNameById(int id)
    {
        return NAMES[id];
    }
    
    public static String[] getValidNames()
    {
        // Returns the internal array itself.
        return NAMES;
    }

}
