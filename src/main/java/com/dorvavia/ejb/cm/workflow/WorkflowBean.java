/*
 * Content bean for a workflow item that resolves its workflow type through a stored content
 * reference and keeps the loaded type in a field. getWorkflowTypeId reads the reference, and
 * getWorkflowType turns it into the latest committed version of that type on first use. clearCache
 * drops the stored type after each load or create, so the next call fetches it again. Each
 * lifecycle method defers to ContentBean first and only then clears the cache.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.ContentBean;
import com.dorvavia.user.server.Caller;

import java.sql.SQLException;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public class WorkflowBean extends ContentBean
{
    private static final String CLASS = WorkflowBean.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Null means not yet loaded; filled by getWorkflowType and reset by clearCache.
     */
    protected WorkflowTypeLocal workflowType;

    public WorkflowBean()
    {
        logger.entering(CLASS, "WorkflowBean");
        logger.exiting(CLASS, "WorkflowBean");
    }

    public ContentId getWorkflowTypeId()
    {
        
        logger.entering(CLASS, "getWorkflowTypeId");

        ContentId ref = null;

        try
        {
            // The reference is looked up under the "dorvavia.Workflow" group and the "typeId" key;
            // a database error is rethrown as the EJB exception built by SqlExceptionHandler, and
            // the exit is logged either way.
            ref =
                contentRefs.getRef(
                   "dorvavia.Workflow",
                   "typeId");
        }
        catch (SQLException e)
        {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
        finally
        {
            logger.exiting(CLASS, "getWorkflowTypeId");
        }

        return ref;
    }

    protected WorkflowTypeLocal getWorkflowType() throws FinderException
    {
        if (workflowType == null)
        {
            // Resolves to the latest committed version of the type, not a fixed one; the cast
            // fails with ClassCastException if the content found there is not a WorkflowTypeLocal.
            VersionedContentId versionedId = new VersionedContentId(
                getWorkflowTypeId(),
                VersionedContentId.LATEST_COMMITTED);            
            workflowType =
                (WorkflowTypeLocal)getCMServer().getContent(versionedId);        
        }

        return workflowType;            
    }

    protected void clearCache()
    {
        workflowType = null;
    }

    public void ejbLoad()
    {
        logger.entering(CLASS, "ejbLoad");

        try
        {
            super.ejbLoad();
            // Cleared after the superclass reload so a type cached for earlier data is not reused;
            // if super.ejbLoad throws, the cache is left as it was.
            clearCache();
        }
        finally
        {
            logger.exiting(CLASS, "ejbLoad");
        }
    }

    public VersionedContentId ejbCreate(VersionedContentId newContentId, Caller caller) throws CreateException
    {
        logger.entering(CLASS, "ejbCreate");

        try
        {
            VersionedContentId retVal = super.ejbCreate(newContentId, caller);
            // A newly created item starts with no cached type, so the first getWorkflowType call
            // afterwards fetches it.
            clearCache();

            return retVal;
        }
        finally
        {
            logger.exiting(CLASS, "ejbCreate");
        }
    }

    public VersionedContentId ejbCreate(
            VersionedContentId newContentId, 
            VersionedContentId oldContentId,
            Caller caller)
        throws CreateException
    {
        logger.entering(CLASS, "ejbCreate");

        try
        {
            VersionedContentId retVal = super.ejbCreate(newContentId, oldContentId, caller);
            clearCache();

            return retVal;
        }
        finally
        {
            logger.exiting(CLASS, "ejbCreate");
        }
    }

    public VersionedContentId ejbFindByPrimaryKey(VersionedContentId id)
        throws FinderException
    {
        return super.ejbFindByPrimaryKey(id);
    }

}
