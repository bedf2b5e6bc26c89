/*
 * A single-state handler for content without a workflow. Every content reports a "public" state,
 * state changes are ignored, and tag updates always move tag 1 to the content's current version.
 * getTag returns the same tag id 1 that NoStorage.updateTags writes.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;

public class NoWorkflowWorkflowHandler extends SingleStateWorkflowHandler
{
    public int getTag()
        throws RemoteException
    {
        return 1;
    }

    public WorkflowStateStorage createStateStorage(InternalWorkflowService workflowService, VersionedContentId contentId, Caller caller)
        throws RemoteException
    {
        return new NoStorage(workflowService, contentId);        
    }

    /**
     * An inner rather than static class, so getState can call the enclosing handler's
     * getInitialState. It keeps no state of its own.
     */
    public class NoStorage implements WorkflowStateStorage
    {
        public final VersionedContentId contentId;

        private InternalWorkflowService internalWorkflowService;

        public NoStorage(InternalWorkflowService internalWorkflowService, VersionedContentId contentId)
        {
            this.internalWorkflowService = internalWorkflowService;
            this.contentId = contentId;
        }

        public WorkflowState getState()
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
        {
            return getInitialState();
        }

        /**
         * Ignored: the state is fixed, so getState keeps returning "public".
         */
        public void setState(WorkflowState state)
            throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException
        {
        }

        public boolean updateTags()
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
        {
            // Points tag 1 at this content's version on every call and always reports true.
            internalWorkflowService.setTag(1, contentId.getVersion(), false, true);
            return true;
        }        
    }

    /**
     * A new WorkflowState is created on each call.
     */
    public WorkflowState getInitialState()
        throws RemoteException
    {
        return new WorkflowState("public", "workflow.state.Public",
                                 "workflow.state.Public.description");
    }
}
