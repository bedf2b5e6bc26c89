package com.dorvavia.ejb.installation;

import com.dorvavia.common.ProductVersion;

import javax.ejb.EJBLocalObject;

/**
 * Local view of the single installation info bean. Changes made by clear() and
 * setDataVersionToCodeVersion() reach the database only when the container calls ejbStore.
 */
public interface InstallationInfoLocal
    extends EJBLocalObject
{
    /**
     * (Re-)store the dataVersion into the table, can be used in upgrades. 
     */
    void setDataVersionToCodeVersion();

    /**
     * Resets the bean state to UNINSTALLED, the next ejbStore will clear all 
     * data in the table 'installationinfo'. 
     */
    void clear();

    /**
     * @return The product version associated with the data.
     * It will be UNINSTALLED if nothing has been installed in the database.
     */
    ProductVersion getDataVersion();

    /**
     * Throws InvalidDatabaseSettingsException if any database settings 
     * (database properties, table structures) are incompatible with the current 
     * version.
     */
    void validateDatabase() throws InvalidDatabaseSettingsException;

    /**
     * @return The build product version of the code that is running.
     */
    ProductVersion getCodeVersion();
}
