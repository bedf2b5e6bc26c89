/*
 * Extends the three-state simple workflow so the stored state is forced back to the initial "Need
 * approve" state before a commit. The write is skipped when the state already equals it. The
 * storage must be a SimpleWorkflowHandler StateStorage, or the cast fails.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;

public class ApproveEachVersionWorkflowHandler extends SimpleWorkflowHandler
{
    private static final long serialVersionUID = -5001126017575335730L;

    public void beforeCommit(WorkflowStateStorage stateStorage) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException, LockException
    {
        StateStorage storage = (StateStorage) stateStorage;
        WorkflowState state = storage.getState();
        if (!INITIAL_STATE.equals(state)) {
            storage.setState(INITIAL_STATE);
        }
    }
}
