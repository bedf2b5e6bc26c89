/*
 * Publishes Event objects to a JMS topic from a session bean while keeping the caller's JTA
 * transaction out of the messaging work. ejbCreate looks up the connection factory and topic and
 * opens one TopicConnection that every later sendEvent call shares, and ejbRemove closes it. Each
 * sendEvent suspends the current transaction through the TransactionManagerHelper, publishes one
 * ObjectMessage on a fresh non-transacted session, then closes the session and resumes the
 * transaction. The delivery mode comes from Configuration in setSessionContext, which the EJB
 * container calls before ejbCreate.
 */
package com.dorvavia.ejb.cm.event;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventException;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.cm.TransactionManagerHelper;
import com.dorvavia.ejb.cm.TransactionManagerLocator;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Session bean publishing events to a JMS topic. If the event sending fails
 * an exception is thrown.
 */
public class EventSenderBean implements SessionBean, XDocletGlobalSettings
{
    private static final String CLASS = EventSenderBean.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Both names resolve in the bean's java:comp/env component environment, so they have to be
     * mapped by resource references in the deployment descriptor.
     */
    private static final String TOPIC_CONNECTION_JNDI = "java:comp/env/jms/TopicConnectionFactory";
    private static final String DESTINATION_JNDI = "java:comp/env/jms/DorvaviaTopic";

    private SessionContext sessionContext;
    private Topic destination;
    /**
     * Opened once in ejbCreate and reused by every sendEvent call; each call creates and closes
     * its own session on it.
     */
    private TopicConnection connection;
    /**
     * Wraps whichever container transaction manager getTransactionManagerHelper found; set in
     * ejbCreate and cleared in ejbRemove.
     */
    private TransactionManagerHelper transactionManager;

    /** Used for delivery mode, set in setSessionContext */
    protected int deliveryMode = DeliveryMode.PERSISTENT;

    /**
     * JMS priorities run from 0 to 9, with 4 as the default level; a time-to-live of 0 means
     * published messages never expire.
     */
    protected int priority = 4;
    protected long ttl = 0;

    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

    public void ejbCreate() throws CreateException
    {
        logger.entering(CLASS, "ejbCreate");

        try
        {
            Context context = new InitialContext();

            // The helper is obtained first because the lookups below run with the caller's
            // transaction suspended through it.
            this.transactionManager = getTransactionManagerHelper(context);

            //
            // The current transaction is suspended during setup of messaging
            //
            Transaction transaction = transactionManager.suspendTransaction();

            try {
                TopicConnectionFactory tfactory =
                    (TopicConnectionFactory) context.lookup(TOPIC_CONNECTION_JNDI);

                this.destination = (Topic) context.lookup(DESTINATION_JNDI);

                connection = tfactory.createTopicConnection();
            }
            finally
            {
                // Resuming in finally restores the caller's transaction even when a lookup or the
                // connection creation fails.
                transactionManager.resumeTransaction(transaction);
            }
        }
        catch (NamingException ne)
        {
            logger.logp(Level.SEVERE, CLASS, "ejbCreate",
                "Could not setup JMS " + ne, ne);
            // The CreateException carries only the message text; the full cause survives only in
            // the SEVERE log entry above.
            throw new CreateException("Could not setup JMS " + ne);
        }
        catch (JMSException je)
        {
            logger.logp(Level.SEVERE, CLASS, "ejbCreate",
                "Could not setup JMS " + je, je);
            throw new CreateException("Could not setup JMS " + je);
        }
        finally
        {
            logger.exiting(CLASS, "ejbCreate");
        }
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
        if (connection != null)
        {
            try
            {
                // A close failure is logged at FINE and swallowed, so bean removal still completes
                // and the helper reference is still cleared.
                connection.close();
            }
            catch (Exception e)
            {
                logger.logp(Level.FINE, CLASS, "ejbRemove", "Failed to close connection", e);
            }
        }
        this.transactionManager = null;
    }
    
    /**
     * Stores the session context and sets the JMS delivery mode from the configuration.
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException
    {
        this.sessionContext = sessionContext;
        
        if ( Configuration.getBoolean(
             Configuration.NAME____EVENT_SENDING_DELIVERY_MODE_PERSISTENT, 
             Configuration.DEFAULT_EVENT_SENDING_DELIVERY_MODE_PERSISTENT ) )
        {
            logger.fine( "Setting JMS delivery mode to PERSISTENT." ) ;
            deliveryMode = DeliveryMode.PERSISTENT;
        }
        else
        {
            logger.fine( "Setting JMS delivery mode to NON_PERSISTENT." ) ;
            deliveryMode = DeliveryMode.NON_PERSISTENT;
        }
    }

    /**
     * @ejb.interface-method
     */
    public void sendEvent(Event event) throws EventException
    {
        logger.logp(Level.FINER, CLASS, "sendEvent", "Sending event: " + event);

        Transaction transaction = null;
        TopicSession session = null;
        
        try
        {
            // Suspending first keeps the session, created below as non-transacted with
            // AUTO_ACKNOWLEDGE, from taking part in the caller's transaction.
            transaction = this.transactionManager.suspendTransaction();
            
            session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = session.createPublisher(destination);
            // The Event itself becomes the serialized message body; EventTranslator then adds
            // properties derived from it and may throw the CMException handled below.
            Message message = session.createObjectMessage(event);
            
            EventTranslator.setMessageProperties(message, event);
            
            // Uses the delivery mode chosen in setSessionContext and the priority and ttl fields
            // rather than the publisher's defaults.
            publisher.publish(message, deliveryMode, priority, ttl);
        }
        catch (CMException ex)
        {
            throw new EventException("Unable to create event message", ex);
        }
        catch (JMSException ex)
        {
            throw new EventException("Unable to post new cm event", ex);
        }
        finally
        {
            if (session != null)
            {
                try
                {
                    // Close errors are only logged so they do not replace an EventException
                    // already being thrown; closing the session also closes its publisher.
                    session.close();
                }
                catch (Exception e)
                {
                    logger.logp(Level.WARNING, CLASS, "sendEvent", "Failed to close session", e);
                }
            }
            
            // Resumes whatever suspendTransaction returned, which is still null if the suspend
            // call itself threw.
            transactionManager.resumeTransaction(transaction);
        }
    }

    /**
     * First tries to find a Websphere, then a Weblogic Transaction Manager.
     * The returned helper wraps the found manager, or null if none was found.
     */
    protected static TransactionManagerHelper getTransactionManagerHelper(Context context) {

        // A helper is constructed in every case, so callers never get null back, even when it
        // wraps no manager.
        TransactionManagerLocator tmLocator = new TransactionManagerLocator(context);
        
        TransactionManager localTransactionManager = tmLocator.getWASTransactionManager();
        if (localTransactionManager == null) {
            localTransactionManager = tmLocator.getWLSTransactionManager();
        }
        
        if (localTransactionManager != null) {
            logger.fine("Using " + localTransactionManager.getClass() + " to suspend transactions.");
        } else {
            logger.fine("No transaction manager needed (container support JMS one phase commit)");
        }
        
        return new TransactionManagerHelper(localTransactionManager);
    }
}
