/*
 * Builds small, fixed workflow handlers from plain tables of states and transitions, so workflow
 * code can be exercised without a real workflow definition. A state table lists names and two tag
 * flags. A parallel transition table holds, for each state index, the actions leaving that state
 * and the index of the state each one reaches. TestWorkflowHandlerBase turns both tables into
 * WorkflowStateBase and WorkflowTransition objects during init, and three subclasses fix which
 * tables are used and whether transitions carry a permission or send an event. A listener collects
 * the workflow events those transitions emit so callers can check which actions fired.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventListener;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestWorkflowHandlers
{
    private static final String CLASS = TestWorkflowHandlers.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Handler whose states and transitions come entirely from the tables passed to its
     * constructor; the constructor only stores the flags and array references, and all objects are
     * built in init.
     */
    public static class TestWorkflowHandlerBase extends WorkflowHandlerBase
    {
        /**
         * Stays null until init has run, so getInitialState returns null before then or when the
         * state table is empty.
         */
        private WorkflowState initialState = null;

        private final boolean usePermission;

        private final boolean sendEvent;

        private final WorkflowStateInfo[] stateInfo;

        /**
         * Row i lists the transitions leaving stateInfo[i], so this array must not be longer than
         * stateInfo; an empty row, as for the last state in the tables below, gives a state with
         * no way out.
         */
        private final WorkflowTransitionInfo[][] actionInfo;

        public TestWorkflowHandlerBase(boolean usePermission,
            boolean sendEvent, WorkflowStateInfo[] stateInfo,
            WorkflowTransitionInfo[][] actionInfo)
        {
            this.usePermission = usePermission;
            this.sendEvent = sendEvent;
            this.stateInfo = stateInfo;
            this.actionInfo = actionInfo;
        }

        public WorkflowState getInitialState()
        {
            return initialState;
        }

        public int getTag() throws RemoteException
        {
            return 1;
        }

        /**
         * Initialises without a workflow type or caller, passing both as null to the full init.
         */
        public void init() throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException
        {
            init(null, null);
        }

        public void init(WorkflowTypeLocal workflowType, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException
        {
            super.init(workflowType, caller);

            // Each state uses its table name for all three name arguments, with the last argument
            // fixed to false.
            for (int i = 0; i < stateInfo.length; i++)
            {
                WorkflowStateInfo info = stateInfo[i];

                WorkflowStateBase state = new WorkflowStateBase(info.name,
                    info.name, info.name, info.setTag, info.removeTag, false);

                addState(state);

                // Index 0 of the state table is always the initial state, so reordering the table
                // changes where new items start.
                if (i == 0)
                    initialState = state;
            }

            // Runs after all states are added so every transition can name its target state;
            // stateInfo[i] and stateInfo[info.nextState] throw ArrayIndexOutOfBoundsException if a
            // row index or nextState falls outside the state table.
            for (int i = 0; i < actionInfo.length; i++)
            {
                WorkflowTransitionInfo[] infos = actionInfo[i];

                for (int j = 0; j < infos.length; j++)
                {
                    WorkflowTransitionInfo info = infos[j];

                    String permissionName = null;

                    // With permissions on, each transition is guarded by a permission named
                    // exactly like its action, such as "Approve"; otherwise it has none.
                    if (usePermission)
                        permissionName = info.name;

                    // For example, ACTION_INFO[1][0] ("Edit", 0) becomes a transition from
                    // "Approved" to "Need approve"; sendEvent is passed through unchanged.
                    WorkflowTransition transition = new WorkflowTransition(
                        info.name, info.name, permissionName, stateInfo[i].name,
                        stateInfo[info.nextState].name, null, null, sendEvent);

                    addTransition(transition);
                }
            }
        }
    }

    /**
     * Collects every WorkflowEvent it receives, in arrival order, so a caller can later ask
     * whether a given action produced one.
     */
    public static class TestWorkflowHandler1Listener implements EventListener
    {
        List events = new ArrayList();

        /**
         * Scans the recorded events for one whose action name equals the argument; a null name or
         * an empty list gives false, and duplicate events make no difference.
         */
        public boolean hasEvent(String action)
        {
            if (action == null)
                return false;

            if (events.size() > 0)
            {
                Iterator candidates = events.iterator();
                while (candidates.hasNext())
                {
                    WorkflowEvent ev = (WorkflowEvent) candidates.next();
                    if (action.equals(ev.getActionName()))
                        return true;
                }
            }
            return false;
        }

        /**
         * Replaces the list rather than emptying it, dropping every event recorded so far.
         */
        public void clean()
        {
            events = new ArrayList();
        }

        public void onEvent(Event event)
        {
            // Other event types are ignored and not recorded.
            if (event instanceof WorkflowEvent)
            {
                logger.logp(
                    Level.FINER,
                    "TestWorkflowHandler1Listener",
                    "onEvent",
                    "Workflow event "
                        + ((WorkflowEvent) event).getActionName());
                events.add(event);
            }
        }
    }

    /**
     * Uses the standard tables with no permissions and with events sent on each transition, so
     * TestWorkflowHandler1Listener can observe the actions.
     */
    public static class TestWorkflowHandler1 extends TestWorkflowHandlerBase
    {
        public TestWorkflowHandler1()
        {
            super(false, true, STATE_INFO, ACTION_INFO);
        }
    }

    /**
     * Same tables as TestWorkflowHandler1, but every action needs its own permission and no events
     * are sent.
     */
    public static class TestWorkflowHandler2 extends TestWorkflowHandlerBase
    {
        public TestWorkflowHandler2()
        {
            super(true, false, STATE_INFO, ACTION_INFO);
        }
    }

    /**
     * Uses the third table set, with neither permissions nor events.
     */
    public static class TestWorkflowHandler3 extends TestWorkflowHandlerBase
    {
        public TestWorkflowHandler3()
        {
            super(false, false, STATE_INFO3, ACTION_INFO3);
        }
    }

    /**
     * One entry of a transition row: the action name and the index, into the state table, of the
     * state it leads to.
     */
    public static class WorkflowTransitionInfo implements Serializable
    {
        public final String name;

        public final int nextState;

        public WorkflowTransitionInfo(String name, int nextState)
        {
            this.name = name;
            this.nextState = nextState;
        }
    }

    /**
     * One state table entry; the two flags are handed to WorkflowStateBase as its set-tag and
     * remove-tag arguments.
     */
    public static class WorkflowStateInfo implements Serializable
    {
        public final String name;

        public final boolean setTag;

        public final boolean removeTag;

        public WorkflowStateInfo(String name, boolean setTag, boolean removeTag)
        {
            this.name = name;
            this.setTag = setTag;
            this.removeTag = removeTag;
        }
    }

    /**
     * Rows match STATE_INFO by index: from "Need approve" one can Approve to "Approved" or Remove
     * to "Dead"; from "Approved" one can Edit back to "Need approve" or Remove; "Dead" has no
     * actions.
     */
    public static final WorkflowTransitionInfo[][] ACTION_INFO = new WorkflowTransitionInfo[][] {

    new WorkflowTransitionInfo[] {
        new WorkflowTransitionInfo("Approve", 1),
        new WorkflowTransitionInfo("Remove", 2)
    },
    new WorkflowTransitionInfo[] {
        new WorkflowTransitionInfo("Edit", 0),
        new WorkflowTransitionInfo("Remove", 2)
    },
    new WorkflowTransitionInfo[] {

    } };

    public static final WorkflowStateInfo[] STATE_INFO = new WorkflowStateInfo[] {
        new WorkflowStateInfo("Need approve", false, false),
        new WorkflowStateInfo("Approved", true, false),
        new WorkflowStateInfo("Dead", false, true) };

    /**
     * Identical to ACTION_INFO except that "Approved" also has a "commit" action leading back to
     * state 0, "Need approve".
     */
    public static final WorkflowTransitionInfo[][] ACTION_INFO3 = new WorkflowTransitionInfo[][] {

    new WorkflowTransitionInfo[] {
        new WorkflowTransitionInfo("Approve", 1),
        new WorkflowTransitionInfo("Remove", 2) },

    new WorkflowTransitionInfo[] {
        new WorkflowTransitionInfo("Edit", 0),
        new WorkflowTransitionInfo("commit", 0),
        new WorkflowTransitionInfo("Remove", 2) },

    new WorkflowTransitionInfo[] {

    } };

    /**
     * Same entries as STATE_INFO, kept as a separate array for TestWorkflowHandler3.
     */
    public static final WorkflowStateInfo[] STATE_INFO3 = new WorkflowStateInfo[] {
        new WorkflowStateInfo("Need approve", false, false),
        new WorkflowStateInfo("Approved", true, false),
        new WorkflowStateInfo("Dead", false, true) };
}
