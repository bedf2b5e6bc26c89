/*
 * Entity bean base that lazily builds a pluggable handler object whose class name is stored as one
 * component, addressed by a group name and a component name, of the content. getHandler creates
 * the instance on first use through createHandler, which reads the stored name, falls back to the
 * default class when none is set, loads the class through the thread's context class loader and
 * then calls the initializeHandler hook. setHandlerClassName checks and stores a new name. It,
 * ejbLoad and both ejbCreate methods clear the cached instance, so the next getHandler builds a
 * fresh one. setComponentGroup sends whole-group updates of the matching group through the same
 * check.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

public class HandlerBeanBase extends ContentBean
{
    private final static String CLASS =
        HandlerBeanBase.class.getName();
    private final static Logger logger =
        Logger.getLogger(CLASS);

    /**
     * Group and component under which the handler class name is stored; they are fixed at
     * construction, so every read and write in this class addresses the same component.
     */
    private final String groupName;
    private final String componentName;
    /**
     * Class instantiated when no handler class name is stored.
     */
    private final Class defaultHandlerClass;
    private final Class handlerInterface;

    /**
     * Cached handler instance; null means it is rebuilt on the next getHandler call, which is why
     * each path that changes the stored name or reloads bean state sets it back to null.
     */
    private Serializable handler;
    
    public HandlerBeanBase(String groupName, String componentName, 
                           Class handlerInterface, Class defaultHandlerClass)
    {
        logger.entering(CLASS, "HandlerBeanBase");
        
        this.groupName = groupName;
        this.componentName = componentName;
        this.handlerInterface = handlerInterface;
        this.defaultHandlerClass = defaultHandlerClass;
        
        logger.exiting(CLASS, "HandlerBeanBase");
    }
    
    /**
     * Uses the two-argument getComponent, so the result is the raw stored value, possibly null;
     * unlike createHandler it does not substitute the default class.
     */
    protected String getHandlerClassName()
    {
        logger.entering(CLASS, "getHandlerClassName");

        try
        {
            return getComponent(groupName, componentName);
        }
        finally
        {
            logger.exiting(CLASS, "getHandlerClassName");
        }
    }

    /**
     * The instance stays cached until a name change, ejbLoad or ejbCreate clears the field.
     */
    protected Object getHandler()
    {
        logger.entering(CLASS, "getHandler");

        try
        {
            if (handler == null)
            {
                createHandler();
            }
                
            return handler;
        }
        finally
        {
            logger.exiting(CLASS, "getHandler");
        }
    }

    protected void setHandlerClassName(String className) 
        throws ClassNotFoundException
    {
        if (logger.isLoggable(Level.FINER)) 
        {
            HandlerBeanBase.logger.entering(CLASS, "setHandlerClassName",
                                  className);
        }
        
        try 
        {
            // A null name skips both checks and is stored as is, after which createHandler falls
            // back to defaultHandlerClass.
            if (className != null)
            {
                // Loading with initialize set to true runs the class's static initializers here,
                // and an unknown name throws ClassNotFoundException to the caller before anything
                // is stored.
                Class handlerClass = 
                    Class.forName(className, true, 
                                  Thread.currentThread().getContextClassLoader());

                if (!handlerInterface.isAssignableFrom(handlerClass)) 
                {
                    
                    throw new ClassCastException("Class " +
                                                 className +
                                                 " does not implement " +
                                                 handlerInterface);
                }

                // The handler field is typed Serializable and createHandler casts to it, so a
                // class that implements only the handler interface is rejected here.
                final Class serializableClass = Serializable.class;

                if (!serializableClass.isAssignableFrom(handlerClass)) 
                {
                    throw new ClassCastException("Class " +
                                                 className +
                                                 " does not implement " +
                                                 serializableClass);
                }
            }
        
            setComponent(groupName, componentName, className);

            // Drops the cached instance so the next getHandler builds an object of the newly
            // stored class.
            handler = null;
        } 
        catch (SQLException e) 
        {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
        finally
        {
            HandlerBeanBase.logger.exiting(CLASS, "setHandlerClassName");
        }        
    }
    
    protected void createHandler()
    {
        logger.entering(CLASS, "createHandler");
        
        try 
        {
            // The stored name is read as NOBODY_CALLER, and the same caller is handed to
            // initializeHandler.
            final Caller caller = Caller.NOBODY_CALLER;
            
            String className = getComponent(groupName, componentName, caller);

            if (className == null)
            {
                logger.logp(Level.FINEST, CLASS, 
                            "createHandler", "No handler class set");
                
                className = defaultHandlerClass.getName();
            }
            else
            {
                if (logger.isLoggable(Level.FINEST))
                {
                    logger.logp(Level.FINEST, CLASS, 
                                "createHandler", 
                                "Found handler " + className);
                }                
            }
            
            Class handlerClass = 
                Class.forName(className, true, 
                              Thread.currentThread().getContextClassLoader());
            
            // Needs an accessible no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is logged and rethrown as EJBException.
            handler = (Serializable) handlerClass.newInstance();

            // Runs after the field is assigned, so if the hook throws, the new instance stays
            // cached.
            initializeHandler(handler, caller);
        } 
        catch (ClassNotFoundException e)
        {
            logger.logp(Level.SEVERE, CLASS,
                        "createHandler", 
                        "Handler class name not found",
                        e);
            
            throw new EJBException(e);
        } 
        catch (InstantiationException e) 
        {
            logger.logp(Level.SEVERE, CLASS, 
                        "createHandler", "Can not create handler", e);

            throw new EJBException(e);
        } 
        catch (IllegalAccessException e) 
        {
            logger.logp(Level.SEVERE, CLASS, 
                        "createHandler", "Can not create handler", e);
            
            throw new EJBException(e);
        } 
        catch (PermissionDeniedException e)
        {
            // Checked exceptions from the caller-based read and from the hook are wrapped without
            // being logged.
            throw new EJBException(e);
        } 
        catch (InvalidSessionKeyException e)
        {
            throw new EJBException(e);
        } 
        catch (RemoteException e)
        {
            throw new EJBException(e);
        }
        finally
        {
            logger.exiting(CLASS, "createHandler");
        }
    }            
    
    /**
     * Hook for subclasses to configure a freshly created handler; the base version does nothing.
     */
    protected void initializeHandler(Serializable handler, Caller caller) 
        throws RemoteException,
               PermissionDeniedException,
               InvalidSessionKeyException
    {
    }

    public void ejbLoad() 
    {
        logger.entering(CLASS, "ejbLoad");
        try {
            super.ejbLoad();
            // Reloaded state may hold a different class name, so the cached handler is discarded
            // after the parent load.
            handler = null;
        } finally {
            logger.exiting(CLASS, "ejbLoad");
        }
    }


    public VersionedContentId ejbCreate(VersionedContentId contentId,
                                        Caller caller) throws CreateException
    {
        logger.entering(CLASS, "ejbCreate");        
        try {
            VersionedContentId retVal = super.ejbCreate(contentId, caller);
            handler = null;
            return retVal;
        } finally {
            logger.exiting(CLASS, "ejbCreate");
        }
    }
    

    public VersionedContentId ejbCreate(VersionedContentId newContentId,
                                        VersionedContentId oldContentId, 
                                        Caller subject) 
        throws CreateException 
    {
        logger.entering(CLASS, "ejbCreate");        
        try {
            VersionedContentId retVal = super.ejbCreate(newContentId, 
                                                        oldContentId, subject);
            handler = null;
            return retVal;
        } finally {
            logger.exiting(CLASS, "ejbCreate");
        }
    }

    /**
     * The parent saves the group first; when it is this bean's group, the handler component's new
     * value (null if the map is null or lacks the key) goes through setHandlerClassName, which
     * checks it, stores it again and clears the cache, and ClassNotFoundException becomes
     * EJBException.
     */
    protected void setComponentGroup(String groupName, Map newComponents)
    		throws SQLException {    
    	super.setComponentGroup(groupName, newComponents);
    	if (this.groupName.equals(groupName)) {
            String value = null;
            if (newComponents != null) {
                value = (String) newComponents.get(componentName);
            }
            
            try {
                setHandlerClassName(value);
            } catch (ClassNotFoundException e) {
                throw new EJBException(e);
            }     	    
    	}
    }

}
