/*
 * Loads a properties resource of SQL statements once, when the class initialises, and hands out
 * the statements for one database brand. Keys are the brand name joined to a logical name, such as
 * "postgresql.cm_createTables". Each public getter gathers one or more logical names, in a fixed
 * order, into a list through add, which accepts either a single key or a numbered series. If
 * loading fails, the static block only logs the error and the shared properties stay null.
 */
package com.dorvavia.ejb.sql;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class providing branded SQL commands.
 */
public class BrandedSQL
{
    private final static Logger LOG = LogUtil.getLog();
    
    static String SQL_RESOURCE = "META-INF/sql.properties";
    /**
     * Shared by every instance; it stays null when the static block caught a failure, and lookups
     * in add then cannot succeed.
     */
    private static Properties sql = null;
    
    // this instances brand
    DbBrand _dbBrand;

    static {
        ClassLoader cl = BrandedSQL.class.getClassLoader();
        
    	try {
            sql = initSql(cl);
		}
		catch (Throwable t) {
			String m = "Could not init class.";
					
			// Only a URLClassLoader exposes its URLs, so the classpath is added to the log message
			// just in that case.
			if(cl instanceof URLClassLoader) {
				m += " Classpath was: " + Arrays.asList(((URLClassLoader)cl).
						getURLs());
			}
			
			LOG.log(Level.SEVERE, m, t);
		}
    }
    
    static Properties initSql(ClassLoader classLoader) throws IOException {
    	Properties tmpSql = new Properties();
        
        InputStream is = classLoader.getResourceAsStream(SQL_RESOURCE);
        // getResourceAsStream gives null for a missing resource; that is turned into an
        // IOException, which the static block logs.
        if(null == is) {
        	throw new IOException("Resource '" + SQL_RESOURCE + "' not present.");
        }
        
        LOG.info("Loading branded sql from the resource '" + SQL_RESOURCE + "'.");
        try {
            tmpSql.load(is);
        }
        finally {
            // Closing in finally releases the stream even when load throws on malformed input.
            StreamUtil.close(is);
        }
        
        return tmpSql;
    }

    public BrandedSQL(DbBrand dbBrand)
    {        
        this._dbBrand = dbBrand;
    }
    
    public List getInfoCreateTables() {
        return get(_dbBrand, "info_createTables");        
    }
    
    public List getInfoDeleteAll() {
        return get(_dbBrand, "info_deleteAll");
    }

    /**
     * Get sql strings to create all tables.
     * 
     * @return List of Strings
     */
    public List getCreateTables()
    {
        List statements = new ArrayList();
        // Statements under cm_ come before those under user_, and the list keeps that order.
        add(statements, _dbBrand, "cm_createTables");
        add(statements, _dbBrand, "user_createTables");
        return statements;
    }

    /**
     * Get sql strings to drop all tables.
     * 
     * @return List of Strings
     */
    public List getDropTables()
    {
        List statements = new ArrayList();
        add(statements, _dbBrand, "cm_dropTables");
        add(statements, _dbBrand, "user_dropTables");
        return statements;
    }

    /**
     * Get sql strings to insert initial data.
     * 
     * @return List of Strings
     */
    public List getInsertInitalData()
    {        
        List statements = new ArrayList();
        // The three initial-data groups are appended in this order.
        add(statements, _dbBrand, "insertMajors");
        add(statements, _dbBrand, "insertInitialContent");
        add(statements, _dbBrand, "insertInitialUserData");
        return statements;
    }
    
    /////////////////////////
    // Private statics
    
    private static List get(DbBrand dbBrand, String name)
    {
        List statements = new ArrayList();
        add(statements, dbBrand, name);
        return statements;
    }
    
    /**
     * Adds the statement stored under "brand.name", or else the numbered
     * statements "brand.name.0", "brand.name.1", ... until 1024 keys in a row are missing.
     */
    private static void add(List statements, DbBrand dbBrand, String name)
    {
        String s;
        // For example, the postgresql brand and name "cm_dropTables" give the base key
        // "postgresql.cm_dropTables".
        String base = dbBrand.getName() + "." + name;
        if(null != (s = sql.getProperty(base))) {
            statements.add(s);
        }
        else
        {
            // Trace with keys .0, .1 and .3: .2 is a miss but .3 resets the run, then 1024 misses
            // end the loop with counter 1028, so gaps shorter than 1024 are tolerated.
            int null_counter = 0;
            int counter = 0;
            while (null_counter<1024) {
                if(null != (s = sql.getProperty(base + "." + counter++))) {
                    statements.add(s);
                    null_counter = 0;
                }
                else
                {
                    null_counter++;
                }                
            }
            
            // anything found ?
            if (counter==null_counter) {
                throw new IllegalArgumentException("Did not find branded sql with name '" + base + "'.");
            }
        }
    }

}
