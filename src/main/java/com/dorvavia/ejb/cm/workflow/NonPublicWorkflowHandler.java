/*
 * A single-state handler for non-public content. Its initial state is "non-public", but the
 * storage it hands out records and reports nothing. EmptyStorage.getState returns null rather than
 * that initial state, setState is ignored, and updateTags sets no tag and returns false.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;

public class NonPublicWorkflowHandler extends SingleStateWorkflowHandler
{
    private static final long serialVersionUID = 1L;

    /**
     * The arguments are ignored; each call returns a new storage with no link to the content.
     */
    public WorkflowStateStorage createStateStorage(InternalWorkflowService workflowService, VersionedContentId contentId, Caller caller)
        throws RemoteException
    {
        return new EmptyStorage();
    }
    
    public class EmptyStorage implements WorkflowStateStorage
    {
        public WorkflowState getState()
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
        {
            return null;
        }

        public void setState(WorkflowState state)
            throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException
        {
        }
        
        public boolean updateTags()
                throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException
        {
            return false;
        }
    }

    public WorkflowState getInitialState()
        throws RemoteException
    {
        return new WorkflowState("non-public", "workflow.state.NonPublic",
                                 "workflow.state.NonPublic.description");
    }    
}
