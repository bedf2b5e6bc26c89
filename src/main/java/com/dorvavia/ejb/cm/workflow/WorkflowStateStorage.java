package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;

/**
 * The workflow state of one content version, as a workflow handler stores it.
 */
public interface WorkflowStateStorage
{
    public WorkflowState getState()
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException;

    public void setState(WorkflowState state)
        throws RemoteException, LockException, PermissionDeniedException,
            InvalidSessionKeyException;

    /**
     * Moves the content's tags to match the current state.
     *
     * @return true if the version became approved.
     */
    public boolean updateTags()
        throws RemoteException, LockException, PermissionDeniedException,
            InvalidSessionKeyException;
}
