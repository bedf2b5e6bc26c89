package com.dorvavia.ejb.cm;

import com.dorvavia.common.logging.LogUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

/**
 * Helper class for looking up application server specific transaction manager,
 * if available.
 */
public class TransactionManagerLocator {

    private static final String WLS_TRANSACTION_MANAGER_JNDI =
        "javax.transaction.TransactionManager";
    
    /**
     * WAS TMFactory Strings. The WAS transaction manager is retrieved
     * through a static method on a factory class.
     */
    private static final String WAS_FACTORY_CLASS = 
        "com.ibm.ws.Transaction.TransactionManagerFactory";
    private static final String WAS_TM_METHOD = "getTransactionManager";

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Used only for the WebLogic JNDI lookup.
     */
    final Context _context;

    public TransactionManagerLocator(Context context) {
        _context = context;
    }
    
    /**
     * Get TransactionManager.
     * 
     * @return the WAS TransactionManager, null if this code isn't running on WAS
     *         or if the transaction manager couldn't be found.
     */
    public TransactionManager getWASTransactionManager() {
        try {
            // The factory is loaded by reflection so this class does not need the WebSphere
            // classes when it is compiled. ClassNotFoundException simply means the code is not
            // running on WebSphere.
            Class clazz = Class.forName(WAS_FACTORY_CLASS);
            
            try {
                Method method = clazz.getMethod(WAS_TM_METHOD);
                
                // The target is a static method, so it is invoked without an instance.
                return (TransactionManager) method.invoke(null);
            } catch (Exception exception) {
                LOG.log(Level.WARNING, "Found WebSphere TransactionManager factory ["
                        + clazz.getName()
                        + "],"
                        + " but couldn't invoke its static '"
                        + WAS_TM_METHOD + "' method", exception);
                
                // The factory class exists but the call failed, so the failure is logged as a
                // warning and null is returned.
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Get TransactionManager.
     * 
     * @return the WebLogic TransactionManager, null if this code isn't running
     *         on WebLogic or if the transaction manager couldn't be found.
     */
    public TransactionManager getWLSTransactionManager() {
        try {
            // On other containers this name is normally unbound, so NamingException is logged only
            // at FINE. A ClassCastException means the name is bound to some other type.
            return (TransactionManager) _context.lookup(WLS_TRANSACTION_MANAGER_JNDI);
        } catch (NamingException e) {
            LOG.log(Level.FINE,
                    "TransactionManager lookup failed, but that is expected unless using WLS container",
                    e);
        } catch (ClassCastException e) {
            LOG.log(Level.WARNING,
                    "The object found under name "
                            + WLS_TRANSACTION_MANAGER_JNDI
                            + " was not an instance of TransactionManager", e);
        }

        return null;
    }

}
