/*
 * Declares what a content item must offer to take part in a workflow: storing the id of its
 * workflow, reporting its current state, listing the actions open to a given caller and performing
 * one of them. Every call except reading the workflow id takes a Caller and may be refused with a
 * permission or session error.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;

import javax.ejb.FinderException;

public interface WorkflowAware
{
    public VersionedContentId getWorkflowId() throws RemoteException;

    /**
     * Declares LockException, so setting the id can fail when the item cannot be locked.
     */
    public void setWorkflowId(VersionedContentId workflowId, Caller caller)
        throws RemoteException, LockException, PermissionDeniedException,
            InvalidSessionKeyException; 

    public WorkflowState getWorkflowState(Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;

    public WorkflowAction[] getWorkflowActions(Caller caller)
            throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    public void doWorkflowAction(WorkflowAction action, Caller caller)
        throws RemoteException, FinderException, LockException,
        PermissionDeniedException, InvalidSessionKeyException;
}
