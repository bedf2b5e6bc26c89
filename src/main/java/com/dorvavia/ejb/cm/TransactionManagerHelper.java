package com.dorvavia.ejb.cm;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Helper class that provides methods to suspend and resume transactions.
 */
public class TransactionManagerHelper {
    
    private static final Logger LOG = LogUtil.getLog();

    /**
     * May be null. In that case suspending returns null and resuming does nothing.
     */
    final TransactionManager _transactionManager;

    /**
     * Constructor that acts on a JTA transaction manager.
     * @param transactionManager the transaction manager, may be null
     */
    public TransactionManagerHelper(TransactionManager transactionManager) {
        _transactionManager = transactionManager;
    }

    /**
     * Suspend a transaction.
     * @return Transaction suspended transaction
     * @throws EJBException this exception wraps a SystemException thrown by the
     *             transaction manager
     */
    public Transaction suspendTransaction() {
        // Null means nothing was suspended: either there is no manager, or no transaction is
        // associated with the thread.
        Transaction transaction = null;
        if (_transactionManager != null) {
            try {
                LOG.fine("Suspending transaction");
                transaction = _transactionManager.suspend();
            } catch (SystemException e) {
                throw new EJBException(e);
            }
        }
        return transaction;
    }

    /**
     * Resume a transaction.
     * @throws EJBException this exception wraps an InvalidTransactionException
     *             or a SystemException thrown by the transaction manager
     */
    public void resumeTransaction(Transaction transaction) throws EJBException {
        // A null transaction is accepted, so the result of suspendTransaction can always be passed
        // back here.
        if (_transactionManager != null && transaction != null) {
            try {
                LOG.fine("Resuming transaction");
                _transactionManager.resume(transaction);
            } catch (InvalidTransactionException e) {
                throw new EJBException(e);
            } catch (SystemException e) {
                throw new EJBException(e);
            }
        }
    }
    
}
