package com.dorvavia.ejb.cm;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocal;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocalHome;
import com.dorvavia.ejb.installation.InvalidDatabaseSettingsException;
import com.dorvavia.ejb.installation.ProductVersionMissmatchException;
import com.dorvavia.ejb.xdoclet.XDocletDataSource;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/**
 * Checks the contenttransaction log from time to time and generates 
 * new records containing events that have occurred since last run.
 * The class is intended to be called through a Timer.
 */
public class TransactionRecorderBean implements SessionBean,
        XDocletDataSource {
    private final static Logger LOG = LogUtil.getLog();

    private static final Random RND = new Random();

    protected SessionContext sessionContext;

    protected DataSource dataSource;

    private InstallationManagementServiceLocal installationManagementServiceLocal;

    /**
     * Set once the server version check passes, so later timeouts skip it. It is cleared on
     * passivate and remove, so the check runs again before events are recorded.
     */
    private boolean hasValidatedProductVersion = false;

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        hasValidatedProductVersion = false;
    }

    public void ejbRemove() throws EJBException, RemoteException {
        hasValidatedProductVersion = false;
    }

    public void setSessionContext(SessionContext sessionContext)
            throws EJBException, RemoteException {
        this.sessionContext = sessionContext;
        // The data source is fetched here, before ejbCreate, and is reused by every timeout.
        this.dataSource = EjbUtil.getDataSource();
    }

    public void ejbCreate() throws CreateException {
        try {
            Context ic = new InitialContext();
            Object homeObject = ic
                    .lookup("java:comp/env/ejb/InstallationManagementServiceLocal");
            InstallationManagementServiceLocalHome home = (InstallationManagementServiceLocalHome) PortableRemoteObject
                    .narrow(homeObject, InstallationManagementServiceLocalHome.class);
            installationManagementServiceLocal = home.create();
        } catch (NamingException e) {
            LOG.log(Level.SEVERE, "", e);
            // A failed lookup becomes an EJBException, so no instance is created without the
            // installation service.
            throw new EJBException("Error when doing JNDI.lookup.", e);
        }
    }

    /**
     * @return the number of records written, or zero if no record has been written.
     */
    public int ejbTimeout(long intervalMillis) {
        // Until the check first succeeds, each timeout returns 0 and persists nothing. Queued
        // events stay queued for a later run.
        if (!hasValidatedProductVersion) {
            try {
                // Verify that the installation is working.
                // Don't start the checking of events unless it is.
                installationManagementServiceLocal.getServerVersion(false);
            } catch (ProductVersionMissmatchException e) {
                // Skip this run; only log the problem now and then.
                logIntegrityWarningButNotSoOften(intervalMillis);
                
                return 0;
            } catch (InvalidDatabaseSettingsException e) {
                // Skip this run; only log the problem now and then.
                logIntegrityWarningButNotSoOften(intervalMillis);

                return 0;
            }
            
            hasValidatedProductVersion = true;
        }
        
        ContentTransactionLog transactionLog = new ContentTransactionLog(dataSource);

        // Every call builds a new log over the same data source, so no state is kept between runs.
        Collection persistedEvents = transactionLog.persistQueuedEvents();

        if (persistedEvents.size() > 0) {
            LOG.log(Level.FINE, "Detected new events", persistedEvents);            
        } else {            
            LOG.log(Level.FINER, "Detected no new events");
        }
        
        // This is the count of events persisted in this run, 0 when the queue was empty.
        return persistedEvents.size();
    }

    /**
     * intervalMillis must be above zero, since zero makes the division throw ArithmeticException.
     * 60000 / intervalMillis is the number of runs per minute, and one draw in that many repeats
     * the check. With 5000 the bound is 12, so about one run in twelve repeats it. With 60000 or
     * more the quotient is 0, Math.max raises the bound to 1, and every run repeats it.
     */
    private void logIntegrityWarningButNotSoOften(long intervalMillis) {
        // Pick randomly so that the check with logging is repeated
        // about once per minute.
        int check = RND.nextInt(Math.max(1, (int) (60000 / intervalMillis)));
        
        if (check == 0) {
            try {
                // The repeated check passes true. A version mismatch is still not logged, but
                // invalid database settings are logged as SEVERE.
                installationManagementServiceLocal.getServerVersion(true);
            } catch (ProductVersionMissmatchException e) {
                // don't flood the log with this.
            } catch (InvalidDatabaseSettingsException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }        
        }
    }
}
