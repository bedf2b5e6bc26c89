/*
 * Local business view of InstallationManagementBean, exposing its schema, upgrade and statistics
 * methods and passing dropTables' SQLException and upgrade's TooOldForUpgradeException on to
 * callers.
 */
package com.dorvavia.ejb.installation;

import com.dorvavia.common.ProductVersion;

import java.sql.SQLException;
import java.util.Map;

import javax.ejb.EJBLocalObject;

public interface InstallationManagementLocal extends EJBLocalObject
{
    void upgrade(ProductVersion fromVersion)
    throws TooOldForUpgradeException;
    
    void createTables();
    
    void insertInitalData();

    void dropTables()
        throws SQLException;

    void importSystemContent()
        throws Exception;

    public Map getDbDataStats(int statisticsStatement);
    
    /**
     * return next statement number 
     */
    public int resolveNextDbDataStatStatement(int index);
}
