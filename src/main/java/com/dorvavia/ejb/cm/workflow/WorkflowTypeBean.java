package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.HandlerBeanBase;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * A content type which manages workflows.
 * <P>
 * Each instance of the content type is a workflow definition.
 *
 */
public class WorkflowTypeBean
    extends HandlerBeanBase
{
    private static final String CLASS = WorkflowTypeBean.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    public WorkflowTypeBean()
    {
        // getWorkflowHandler casts the handler to WorkflowHandler, so whichever handler class is
        // used must implement that interface.
        super ("dorvavia.WorkflowType",
               "handlerClassName",
               WorkflowHandler.class,
               NoWorkflowWorkflowHandler.class);

        // Entry and exit are traced at FINER level only.
        logger.entering (CLASS, "WorkflowTypeBean");
        logger.exiting (CLASS, "WorkflowTypeBean");
    }

    /** Creates a new ejb.
     */
    public VersionedContentId ejbCreate (VersionedContentId contentId, Caller callerCntx)
        throws CreateException
    {
        return super.ejbCreate(contentId, callerCntx);

    }   // end ejbCreate

    /** Creates a new ejb.
     *
     * @param newContentId the content id of the newly created piece of content.
     * @param oldContentId the content id of the existing piece of the content. 
     * @param callerCntx the Caller context.
     */
    public VersionedContentId ejbCreate (VersionedContentId newContentId,
                                         VersionedContentId oldContentId,
                                         Caller callerCntx)
        throws CreateException
    {
        return super.ejbCreate(newContentId, oldContentId, callerCntx);

    }   // end ejbCreate

    /** Finds a workflow type by its primary key.
     *
     */
    public VersionedContentId ejbFindByPrimaryKey (VersionedContentId primaryKey)
        throws FinderException
    {
        return super.ejbFindByPrimaryKey(primaryKey);
    }   // end ejbFindByPrimaryKey

    /** Returns a reference to the workflow handler.
     *
     * @return a workflow handler fore managing workflows.
     */
    public WorkflowHandler getWorkflowHandler ()
    {
        // If the handler does not implement WorkflowHandler, this throws ClassCastException.
        return (WorkflowHandler) getHandler();
    }

    /** Initializes the handler. */
    protected void initializeHandler(Serializable handler, Caller callerCntx)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        ((WorkflowHandler) handler).init ((WorkflowTypeLocal) ctx.getEJBLocalObject(), callerCntx);
    }
}
