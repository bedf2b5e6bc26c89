package com.dorvavia.ejb.installation;

import com.dorvavia.common.ProductVersion;

import java.util.Map;

import javax.ejb.EJBLocalObject;

/**
 * Local view of the installation facade. install refuses an already installed system unless
 * clearDb is set. upgrade moves the stored data version to the code version.
 */
public interface InstallationManagementServiceLocal extends EJBLocalObject
{   
    void install(boolean clearDb, boolean skipDbInit, boolean skipContentImport)
        throws IllegalStateException, InvalidDatabaseSettingsException;
    
    void upgrade(boolean skipContentImport)
        throws TooOldForUpgradeException;
    
    /** 
     * Returns the Dorvavia version which the server code is compatible with.
     * Also stating in the log if logIfMissmatched is true.
     * If the installation is OK, the Dorvavia version is returned. 
     * If installation is not OK or connection pool could not be created, an exception is thrown.
     * 
     * @param logIfMissmatched if true the error will be logged if found, if false the error will not be logged.
     * @return A representation of the Dorvavia version which is used by the cm-server.ear.
     * @throws ProductVersionMissmatchException Thrown if the version in the database does not match the version of the server code.
     */
    ProductVersion getServerVersion(boolean logIfMissmatched)
        throws ProductVersionMissmatchException, InvalidDatabaseSettingsException;
    
    ProductVersion getProductCodeVersion()
        throws InvalidDatabaseSettingsException;
    
    ProductVersion getProductDataVersion()
        throws InvalidDatabaseSettingsException;
    
    /**
     * Returns null for a negative or unknown index. Returns an empty map when the query yields no
     * row or fails.
     */
    public Map getDbDataStats(int statisticsStatement);
    
    /**
     * return next statement number 
     */
    public int resolveNextDbDataStatStatement(int index);
}
