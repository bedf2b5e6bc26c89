/*
 * Base for handlers with one fixed state. There are no actions, and init, beforeCommit and
 * doAction do nothing, so subclasses supply only the storage and the initial state. getAllStates
 * reports the "init" state held here, not the state the shown subclasses return from
 * getInitialState.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;

/**
 * A workflow implementation that has only one state.
 */

public abstract class SingleStateWorkflowHandler implements WorkflowHandler
{
    WorkflowStateStorage storage = null;
    
    /**
     * Each call to getAllStates wraps this same object in a new array.
     */
    WorkflowState state = new WorkflowState("init", "init", "init");

    public WorkflowAction[] getAllActions()
    {
        return new WorkflowAction [] {};
    }

    public WorkflowState [] getAllStates()
    {
        return new WorkflowState[] {state};
    }

    public WorkflowAction[] getActions(WorkflowStateStorage storage)
        throws RemoteException
    {
        return new WorkflowAction [] {};
    }

    public void init(WorkflowTypeLocal workflowType, Caller caller)
    {
    }

    public void beforeCommit(WorkflowStateStorage stateStorage)
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
    }

    public void doAction(WorkflowAction action, WorkflowStateStorage storage)
            throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException
    {
    }

}
