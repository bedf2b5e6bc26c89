/*
 * Declares the pluggable logic behind a workflow: the set of states and actions, the initial
 * state, and per-item operations that read and change state through a WorkflowStateStorage. The
 * interface extends Serializable, so an implementation's non-transient fields must themselves be
 * serializable for it to be serialized.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.FinderException;

public interface WorkflowHandler extends Serializable
{
    public WorkflowState getInitialState() throws RemoteException;

    public WorkflowAction[] getAllActions() throws RemoteException;

    public WorkflowState[] getAllStates() throws RemoteException;

    public WorkflowAction[] getActions(WorkflowStateStorage storage)
        throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    public void doAction(WorkflowAction action, WorkflowStateStorage storage)
        throws RemoteException, FinderException,
            LockException, PermissionDeniedException,
            InvalidSessionKeyException;

    /**
     * Creates the per-item storage object that getActions, doAction and beforeCommit take as their
     * argument.
     */
    public WorkflowStateStorage createStateStorage(
            InternalWorkflowService workflowService, VersionedContentId contentId, Caller caller)
        throws RemoteException;

    /**
     * In TestWorkflowHandlerBase this is where states and transitions are built, so
     * getInitialState returns null there until init has run.
     */
    public void init(WorkflowTypeLocal workflowType, Caller caller)
        throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;

    public void beforeCommit(WorkflowStateStorage storage) throws
        RemoteException, FinderException,
            LockException, PermissionDeniedException,
            InvalidSessionKeyException;
}
