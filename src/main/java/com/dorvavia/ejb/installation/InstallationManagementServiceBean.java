/*
 * Drives installation and upgrade by combining the singleton installation-info entity, which holds
 * the code and data versions, with the schema operations of InstallationManagementLocal. ejbCreate
 * resolves both through JNDI, so every business method depends on it having succeeded. install can
 * drop tables and clear the info, refuses unless the data version is UNINSTALLED, then creates
 * tables, inserts data and records the code version as the data version. getServerVersion compares
 * the two versions and may run install itself when auto-install is configured.
 */
package com.dorvavia.ejb.installation;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;

import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Session facade for installation management. Call through to
 * subimplementations depending on which operation needs to be performed.
 */

public class InstallationManagementServiceBean
    implements SessionBean, XDocletGlobalSettings
{
    private static final Logger LOG = LogUtil.getLog();

    private SessionContext ctx;
    /**
     * Singleton installation-info entity found in ejbCreate; supplies the code and data versions.
     */
    private InstallationInfoLocal installationInfoLocal;
    private InstallationManagementLocal installationManagementLocal;

    public void setSessionContext(SessionContext ctx)
    {
        this.ctx = ctx;
    }

    public void ejbActivate()
    {
    }

    public void ejbPassivate()
    {
    }

    public void ejbCreate()
        throws CreateException
    {
        try {
            // This local JNDI context shadows the session-context field of the same name.
            Context ctx = new InitialContext();
            Object obj;

            obj = ctx.lookup("java:comp/env/ejb/InstallationInfoLocal");
            InstallationInfoLocalHome installationInfoLocalHome = 
                (InstallationInfoLocalHome) PortableRemoteObject.narrow(obj,
                                                                        InstallationInfoLocalHome.class);

            // Loads the single entity keyed by SINGLETON_KEY; a FinderException becomes an
            // EJBException below.
            installationInfoLocal = installationInfoLocalHome.findByPrimaryKey(
                    InstallationInfoBean.SINGLETON_KEY);
            
            obj = ctx.lookup(InstallationManagementLocalHome.COMP_NAME);                                                                        
            InstallationManagementLocalHome home = 
                (InstallationManagementLocalHome) PortableRemoteObject.narrow(obj,
                                                                           InstallationManagementLocalHome.class);
            
            installationManagementLocal = home.create();
        } catch (NamingException e) {
            // Both lookup failures are logged at SEVERE and rethrown as EJBException, so creation
            // of the bean fails.
            LOG.log(Level.SEVERE, "", e);
            
            throw new EJBException("Error when doing JNDI.lookup.", e);
        } catch (FinderException e) {
            LOG.log(Level.SEVERE, "", e);
            
            throw new EJBException("Could not find installation info bean.", e);
        }
    }

    public void ejbRemove()
    {
    }
    
    public void install(boolean clearDb, boolean skipDbInit, boolean skipContentImport)
        throws IllegalStateException, InvalidDatabaseSettingsException
    {
        // Validated before any version is read, so an InvalidDatabaseSettingsException stops the
        // install before anything changes.
        installationInfoLocal.validateDatabase();
        
        ProductVersion codeVersion = installationInfoLocal.getCodeVersion();        
        
        // skipContentImport only changes this message; nothing here imports content.
        LOG.info("Installation of Dorvavia version: " + codeVersion +
                 (clearDb ? ", clearing db (dropping tables)" : "") +
                 (skipDbInit ? ", skipping creation of tables and initial data" : "") +
                 (skipContentImport ? ", skipping import of system content" : "") +
                 ".");

        if (clearDb) {
            try {
                // A failed drop is only logged, and the installation info is still cleared
                // afterwards.
                installationManagementLocal.dropTables();
            } catch (SQLException e) {
                LOG.log(Level.WARNING,
                        "Failed to drop tables when installing, " +
                        "continuting installation anyway.", e);
            }
            
            installationInfoLocal.clear();
        }
        
        // Install goes on only while the data version is UNINSTALLED, so calling it on an
        // installed system without clearDb throws.
        if (!ProductVersion.UNINSTALLED.equals(installationInfoLocal.getDataVersion())) {
            throw new IllegalStateException("System is already installed, installation failed.");
        }
        
        // With skipDbInit the data version is not set, so it stays UNINSTALLED after install
        // returns.
        if (!skipDbInit) {
            installationManagementLocal.createTables();
            installationManagementLocal.insertInitalData();
            
            installationInfoLocal.setDataVersionToCodeVersion();
        }

        LOG.info("Install finished sucessfully.");
    }
    
    public void upgrade(boolean skipContentImport)
        throws TooOldForUpgradeException
    {
        ProductVersion codeVersion = installationInfoLocal.getCodeVersion();        
        ProductVersion dataVersion = installationInfoLocal.getDataVersion();        
        
        LOG.info("Upgrade of Dorvavia version " + dataVersion + " to " + codeVersion +
                 (skipContentImport ? ", skipping import of upgraded system content" : "") +
                 ".");
        
        // The stored data version is the from-version for the schema upgrade; a
        // TooOldForUpgradeException propagates and skips the version update below.
        installationManagementLocal.upgrade(dataVersion);
        
        installationInfoLocal.setDataVersionToCodeVersion();
        
        LOG.info("Upgrade finished sucessfully.");
    }
    
    /** 
     * Returns the Dorvavia version which the server code is compatible with. Also stating in the log if logIfMissmatched is true.
     * If the installation is OK, the Dorvavia version is returned. If installation is not OK or connection pool could not be created, an exception is
     * thrown.
     * 
     * @param logIfMissmatched if true the error will be logged if found, if false the error will not be logged.
     * @return A representation of the Dorvavia version which is used by the cm-server.ear.
     * @throws ProductVersionMissmatchException Thrown if the version in the database does not match the version of the server code.
     */
    public ProductVersion getServerVersion(boolean logIfMissmatched)
        throws ProductVersionMissmatchException, InvalidDatabaseSettingsException
    {
        installationInfoLocal.validateDatabase();
        
        ProductVersion codeVersion = installationInfoLocal.getCodeVersion();        
        ProductVersion dataVersion = installationInfoLocal.getDataVersion();        

        // Matching versions return the data version. An UNINSTALLED database is installed when
        // NAME____AUTO_INSTALL_DB is true (default false) and is otherwise rejected, and any other
        // difference is rejected. logIfMissmatched only controls logging before the throw.
        if (codeVersion.equals(dataVersion)) {
            return dataVersion;    
        } else if (ProductVersion.UNINSTALLED.equals(dataVersion)) {
            if (Configuration.getBoolean(Configuration.NAME____AUTO_INSTALL_DB, false)) {
                // Install, then check the versions again.
                install(false, false, false);
                
                // A full install sets the data version to the code version, so this second call
                // returns through the first branch.
                return getServerVersion(logIfMissmatched);
            } else {
                String message = "The Dorvavia database has not yet been initialized.";

                if (logIfMissmatched) {
                    LOG.severe(message);
                }
                
                throw new ProductVersionMissmatchException(message);
            }
        } else {
            String message = "The Dorvavia version in the database (" + dataVersion +
                    ") does not match the Dorvavia version the CM " +
                    "server code (" + codeVersion + "). Clients are not allowed " +
                    "to connect until this is fixed (either by doing an upgrade " +
                    "or changing to the correct version of the cm-server.ear).";

            if (logIfMissmatched) {
                LOG.severe(message);
            }
            
            throw new ProductVersionMissmatchException(message);
        }
    }
    
    public ProductVersion getProductCodeVersion()
        throws InvalidDatabaseSettingsException 
    {
        // Each version getter validates the database settings before reading.
        installationInfoLocal.validateDatabase();
        
        return installationInfoLocal.getCodeVersion();        
    }
    
    public ProductVersion getProductDataVersion()
        throws InvalidDatabaseSettingsException 
    {
        installationInfoLocal.validateDatabase();
        
        return installationInfoLocal.getDataVersion(); 
    }
    
    public Map getDbDataStats(int statisticsStatement)
    {
        // Passes through unchanged, including null for an invalid index.
        return installationManagementLocal.getDbDataStats(statisticsStatement);
    }
    
    /**
     * return next statement number 
     */
    public int resolveNextDbDataStatStatement(int index) {
        // Passes through unchanged; -1 means there is no following group.
        return installationManagementLocal.resolveNextDbDataStatStatement(index);        
    }
}
