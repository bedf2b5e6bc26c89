/*
 * Stores a three-state workflow as a decimal index in the content's "dorvavia.Workflow"/"State"
 * component through InternalWorkflowService. STATES and ACTIONS line up by position: the index of
 * the current state picks the row of allowed actions. doAction writes the state at the chosen
 * action's next index through a StateStorage, and updateTags then sets tag 1 from the stored
 * state. The state component must exist before getState is called, since a missing value throws.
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
import java.util.HashSet;
import java.util.Set;

/**
 * A simple workflow handler.
 * This workflow handler has exactly three states and one trace variable.
 * The initial state is "Need approve" and there are two actions that
 * can be performed on this state: "Approve" and "Remove".
 * There are two other states: "Approved" and "Dead".
 */
public class SimpleWorkflowHandler implements WorkflowHandler
{
    // T R A C E  V A R I A B L E  S T U F F

    public final static String testComponentGroupName = "test";
    public final static String testComponentName = "SimpleWorkflowHandler";
    /**
     * Null until init reads it from group "test", component "SimpleWorkflowHandler", of the
     * workflow type.
     */
    public String testComponentValue = null;

    // S T A T E  S T U F F

    public final String stateComponentGroupName = "dorvavia.Workflow";
    public final String stateComponentName = "state";

    /**
     * Positions here must match each state's getIndex. StateStorage maps stored indices to STATES
     * entries, and getActions uses getIndex to pick the ACTIONS row. Row i of ACTIONS lists the
     * actions allowed from STATES[i], and the last row is empty, so "Dead" accepts no action.
     */
    public static final WorkflowState[] STATES =
        new WorkflowState[] {
        new WorkflowStateImpl("Need approve", 0),
        new WorkflowStateImpl("Approved", 1),
        new WorkflowStateImpl("Dead", 2)
    };

    /**
     * getInitialState starts here, and ApproveEachVersionWorkflowHandler resets to this state.
     */
    public static final WorkflowState INITIAL_STATE =
        STATES[0];

    // A C T I O N  S T U F F

    public static final WorkflowAction[][] ACTIONS =
    {
        new WorkflowAction[] { new WorkflowActionImpl("Approve", 1),
                               new WorkflowActionImpl("Remove", 2) },
        new WorkflowAction[] { new WorkflowActionImpl("Edit", 0),
                               new WorkflowActionImpl("Remove", 2) },
        new WorkflowAction[] {
        }
    };

    // I M P L E M E N T A T I O N  S T U F F

    public void init(WorkflowTypeLocal workflowType, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        // Reads only the trace value; it neither sets nor checks any stored state.
        testComponentValue =
            workflowType.getComponent(testComponentGroupName, testComponentName, caller);
    }

    /**
     * Each storage binds the service, content id and caller. The state it reads and writes is the
     * content-wide component, so contentId is used only by updateTags.
     */
    public WorkflowStateStorage createStateStorage(InternalWorkflowService workflowService, VersionedContentId contentId, Caller caller)
        throws RemoteException
    {
        return new StateStorage(workflowService, contentId, caller);        
    }
    

    public WorkflowState getInitialState()
        throws RemoteException
    {
        return INITIAL_STATE;
    }


    /**
     * Merges all rows through a HashSet. The two "Remove" entries become one only if
     * WorkflowActionImpl's equality treats them as equal, and the result order is not fixed.
     */
    public WorkflowAction [] getAllActions()
    {
        Set all = new HashSet();

        for (int i = 0; i < ACTIONS.length; i++) {
            WorkflowAction[] curr = ACTIONS[i];
            for (int j = 0; j < curr.length; j++) {
                all.add(curr[j]);
            }
        }

        return (WorkflowAction[]) all.toArray(new WorkflowAction[0]);
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the states
     * for every handler.
     */
    public WorkflowState [] getAllStates()
    {
        return STATES;
    }

    /**
     * The storage must return a WorkflowStateImpl from STATES, or the cast fails.
     */
    public WorkflowAction [] getActions(WorkflowStateStorage storage)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        WorkflowStateImpl state = (WorkflowStateImpl) storage.getState();

        return ACTIONS[ state.getIndex() ];
    }

    /**
     * The action must be named among the current state's actions. The first name match wins, and
     * the next state comes from the passed action's next index. For example, from "Need approve"
     * (row 0) an action named "Approve" matches, and the state at its next index is stored. From
     * "Dead" no name matches, so "Unknown event" is thrown. The storage must be a StateStorage.
     */
    public void doAction(WorkflowAction action, WorkflowStateStorage stateStorage)
        throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException
    {
        StateStorage storage = (StateStorage) stateStorage;
        
        WorkflowAction [] curr =
            getActions(storage);

        for (int i = 0; i < curr.length; i++) {
            WorkflowAction currAction = curr[i];

            if (currAction.getName().equals(action.getName())) {
                int nextIndex = ((WorkflowActionImpl) action).getNextIndex();

                storage.setState( STATES[ nextIndex ] );

                return;
            }
        }

        throw new RuntimeException("Unknown event");
    }

    /**
     * Nothing to do for this workflow; ApproveEachVersionWorkflowHandler overrides it to reset the
     * state.
     */
    public void beforeCommit(WorkflowStateStorage stateStorage)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException, LockException
    {
        
    }

    public class StateStorage implements WorkflowStateStorage
    {
        public final VersionedContentId contentId;
        public final Caller caller;        

        private InternalWorkflowService internalWorkflowService;

        public StateStorage(InternalWorkflowService internalWorkflowService, VersionedContentId contentId, Caller caller)
        {
            this.internalWorkflowService = internalWorkflowService;
            this.contentId = contentId;
            this.caller = caller;
        }

        /**
         * Parses the stored component as a decimal index. "1" gives "Approved". Null throws
         * NullPointerException, "x" fails as not a number, and "3" fails with the range [0,2].
         */
        public WorkflowState getState()
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
        {
            String indexStr = internalWorkflowService.getWorkflowState(caller);

            if (indexStr == null) {
                throw new NullPointerException("No state component");
            }

            int index = -1;

            try {
                index = Integer.parseInt( indexStr );
            } catch (NumberFormatException e) {
                throw new RuntimeException("Index not a number (was " + indexStr + ")");
            }

            if (index < 0 || index >= STATES.length) {
                throw new RuntimeException("Bad index not in range [" +
                                           "0," + (STATES.length - 1) + "]" +" (was " +
                                           indexStr  + ")");
            }

            return STATES[ index ];
        }

        /**
         * Stores the state's getIndex as a decimal string; the state must be a WorkflowStateImpl.
         */
        public void setState(WorkflowState state)
            throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException
        {
            int index = ((WorkflowStateImpl) state).getIndex();

            internalWorkflowService.setWorkflowState(Integer.toString(index), caller);
        }

        /**
         * Every case uses tag id 1. "Approved" points the tag at this content's version and is the
         * only case that returns true. "Dead" passes version -99 and returns false. "Need approve"
         * sets no tag and returns false.
         */
        public boolean updateTags()
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
        {
            WorkflowStateImpl state = (WorkflowStateImpl) getState();
            String stateName = state.getName();
            int tagId = 1;

            if (stateName.equals("Dead")) {
                internalWorkflowService.setTag(tagId, -99, false, true);
            } else if (stateName.equals("Approved")) {
                internalWorkflowService.setTag(tagId, contentId.getVersion(), false, true);
                return true;
            }
            return false;
        }
    }
}
