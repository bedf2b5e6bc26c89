/*
 * Defines a named state machine for content workflows and drives a content version through it. A
 * subclass registers states and transitions after init, which creates the two lookup maps;
 * addTransition accepts a transition only once both of its end states are registered. The current
 * state is held outside this object: the inner StateStorage reads and writes it through the
 * internal workflow service, keyed on the content's branch id. getActions, doAction and
 * beforeCommit each read that stored state, look up the matching transition by action name, and
 * doAction runs its condition, operation, state change and optional event in that order.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/** Base implementation for workflow handlers. 
 *
 * <P>This class maintains a list of action and transitions for the workflow. Extend it 
 * to handle workflow transitions and actions.
 *
 */
public abstract class WorkflowHandlerBase implements WorkflowHandler {
    private static final String CLASS = WorkflowHandlerBase.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    static final long serialVersionUID = 16102429989184962L;

    // Maps state names to state objects.
    private Map states;
    // Maps from state name to Map of WorkflowTransition objects keyed on the action
    // name.
    private Map allTransitions;

    /** Initializes this workflow handler. */
    public void init(WorkflowTypeLocal workflowType, Caller user)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        // Both maps are created only here, so init must run before addState or addTransition.
        // Calling it again discards every state and transition registered before.
        states = new HashMap();
        allTransitions = new HashMap();
    }

    /**
     * The storage binds the service, content id and caller for one content version. getActions,
     * doAction and beforeCommit cast their storage argument to StateStorage, so they need storage
     * created here.
     */
    public WorkflowStateStorage createStateStorage(InternalWorkflowService workflowService, VersionedContentId contentId,
            Caller user) throws RemoteException
    {
        return new StateStorage(workflowService, contentId, user);
    }

    /** Adds a state to this handler.
     *
     * @param state handle to the state.
     */
    public void addState (WorkflowStateBase state)
        throws RemoteException
    {
        String stateName = state.getName();
        // A second state with the same name replaces the first. Transitions refer to states by
        // name, so they then resolve to the new object.
        states.put(stateName, state);

        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS, "addState", "Adding state " + stateName);
        }
    }

    /** Adds a transition to the workflow. Both the from and end states must
     * have previously been added to the handler for the transition to be added.
     *
     * @param transition handle to the transition.
     *
     */
    public void addTransition (WorkflowTransition transition)
        throws RemoteException
    {
        // Checks run in a fixed order: from-state name present and registered, to-state name
        // present and registered, action name present, and no existing transition for that action
        // in the from state. Each failure throws RemoteException before the transition is stored.
        String fromStateName = transition.getFromStateName();

        if ((fromStateName == null) || (fromStateName.length() == 0)) {
            throw new RemoteException ("No from state name: " + fromStateName);
        }

        if (!states.containsKey(fromStateName)) {
            // When the from state is unknown, a FINEST log lists the registered state names so a
            // misspelled name can be spotted.
            if (logger.isLoggable(Level.FINEST)) {
                Iterator statesIterator = states.keySet().iterator();
                while (statesIterator.hasNext()) {
                    String key = (String) statesIterator.next();

                    logger.logp(Level.FINEST, CLASS, "addTransition", "Has key " + key);
                }
            }

            throw new RemoteException ("No state with name " + fromStateName + " exists");
        }

        String toStateName = transition.getToStateName();

        if ((toStateName == null) || (toStateName.length() == 0)) {
            throw new RemoteException ("No to state name: " + toStateName);
        }

        if (!states.containsKey(toStateName)) {
            throw new RemoteException ("No end state with name " + toStateName + " exists");
        }

        String actionName = transition.getName();

        if ((actionName == null) || (actionName.length() == 0)) {
            throw new RemoteException ("No action name in transition " + fromStateName +
                                       "->" + toStateName);
        }

        // Action names are unique per from state only. For example, "approve" may leave both Draft
        // and Review, but a second "approve" from Draft is rejected below. An empty inner map is
        // created only when none exists, and then no duplicate can be found, so a rejected
        // transition leaves the maps as they were.
        Map stateTransitions = (Map) allTransitions.get(fromStateName);

        if (stateTransitions == null) {
            stateTransitions = new HashMap ();
            allTransitions.put(fromStateName, stateTransitions);
        }

        if (stateTransitions.containsKey(actionName)) {
            if (logger.isLoggable(Level.FINEST)) {
                Iterator stateTransitionsIterator = stateTransitions.keySet().iterator();

                while (stateTransitionsIterator.hasNext()) {
                    String key = (String) stateTransitionsIterator.next();

                    logger.logp(Level.FINEST, CLASS, "addTransition", "State " + fromStateName + " has action " + key);
                }
            }

            throw new RemoteException ("Already has a transition with action " + actionName +
                                       " in state " + fromStateName);
        }

        stateTransitions.put(actionName, transition);
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS, "addTransition", "Adding transition " + actionName + " to state " + fromStateName);
        }
    }

    /**
     * Gathers the transitions of every state, which serve as the actions. The result follows
     * HashMap order and is not de-duplicated, so an action name used in two states appears twice.
     */
    public WorkflowAction[] getAllActions()
        throws RemoteException
    {
        Collection actions = new ArrayList ();
        Iterator transitionMapIterator = allTransitions.values().iterator();

        while (transitionMapIterator.hasNext()) {
            Map stateTransitions = (Map) transitionMapIterator.next();
            actions.addAll(stateTransitions.values());
        }

        return (WorkflowAction[]) actions.toArray (new WorkflowAction[0]);
    }

    /** Returns an array of all the states in this workflow.
     *
     */
    public WorkflowState[] getAllStates()
        throws RemoteException
    {
        // The order of the returned states is not defined, since they come from a HashMap.
        return (WorkflowState[]) states.values().toArray(new WorkflowState[0]);
    }

    /**
     * Reads the current state through the storage, which looks it up in the backend. Returns that
     * state's outgoing transitions sorted by name, or an empty array when the state has none.
     */
    public WorkflowAction[] getActions(WorkflowStateStorage tmpStorage)
        throws RemoteException, FinderException, PermissionDeniedException, InvalidSessionKeyException {

        StateStorage storage = (StateStorage) tmpStorage;
        WorkflowStateBase state = (WorkflowStateBase) storage.getState();

        WorkflowAction[] noActions = new WorkflowAction[0];

        Map stateTransitions = (Map) allTransitions.get(state.getName());

        if (stateTransitions == null) {
            // No more transitions.
            return noActions;
        }

        // Sort the actions on name.
        TreeSet actions = new TreeSet (new Comparator () {
                // A TreeSet drops entries whose names compare equal. Within one state the names
                // are unique map keys, so no transition is lost.
                public int compare (Object o1, Object o2) {
                    return ((WorkflowAction) o1).getName().compareTo(((WorkflowAction) o2).getName());
                }
            });

        actions.addAll(stateTransitions.values());
        // noActions has length zero, so toArray allocates a new WorkflowAction array of the set's
        // size.
        return (WorkflowAction[]) actions.toArray(noActions);

    }

    /** Performs an action for the workflow. If the action does not match a transition in
     * the current state the method just returns.
     *
     * <P>The method first tests the condition of the transition. If the condition
     * returns true, the operation is executed. After that the state is changed to 
     * to the transition's to state. Finally, if the transition's sendEvent attribute
     * returns true, and event is posted.
     *
     * @param action action to perform on the workflow.
     */
    public void doAction (WorkflowAction action, WorkflowStateStorage tmpStorage)
        throws RemoteException, FinderException, LockException, PermissionDeniedException, InvalidSessionKeyException {

        // The action is matched by name only, so any WorkflowAction carrying the right name fires
        // the stored transition. An unmatched name returns quietly, without an exception or a
        // state change.
        StateStorage storage = (StateStorage) tmpStorage;
        WorkflowStateBase state = (WorkflowStateBase) storage.getState();
        Caller user = storage.caller;

        Map stateTransitions = (Map) allTransitions.get(state.getName());

        if (stateTransitions == null) {
            return;
        }

        WorkflowTransition transition = (WorkflowTransition) stateTransitions.get(action.getName());
        
        if (transition == null) {
            return;
        }

        WorkflowCondition condition = transition.getCondition();

        // A transition without a condition always proceeds. If the condition fails, nothing is
        // changed or sent.
        if ((condition == null) || condition.test(storage, transition, user)) {

            WorkflowOperation operation = transition.getOperation();

            if (operation != null) {
                // The operation runs before the state is stored, so an exception from it leaves
                // the stored state unchanged.
                operation.execute (storage, transition, user);
            }

            // The target name was checked against the states at registration, so this lookup finds
            // the end state unless that state was replaced later.
            WorkflowStateBase endState = (WorkflowStateBase) states.get(transition.getToStateName());
            // setState stores both the state name and the current version number. isStateChanged
            // later compares against that version number.
            storage.setState(endState);

            logger.logp(Level.FINER, CLASS, "doAction", "transition.sendEvent=" + transition.sendEvent());
            // The event is posted only after the new state has been stored.
            if (transition.sendEvent()) {
                sendTransitionEvent(storage, transition);
            }
        }
    }

    protected void sendTransitionEvent(StateStorage storage, WorkflowTransition transition) {
        // Any failure while building or posting the event is logged at SEVERE and not rethrown, so
        // the stored transition stands and the caller sees no error.
        try {
            WorkflowEvent event =
                new WorkflowEvent(storage.contentId, transition.getName(), storage.caller);
            storage.internalWorkflowService.postEvent(event);
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "sendTransitionEvent",
                "Could not send workflow event " + e, e);
        }
    }

    /**
     * Fires the current state's transition named "commit", if there is one, unless the state was
     * already changed for this content version. The call goes through doAction, so the
     * transition's condition and operation still apply.
     */
    public void beforeCommit(WorkflowStateStorage tmpStorage) throws RemoteException, FinderException,
            LockException, PermissionDeniedException, InvalidSessionKeyException {

        StateStorage storage = (StateStorage) tmpStorage;

        if (storage.isStateChanged()) {
            // The state was already changed in this version; skip the "commit" transition.
            return;
        }

        WorkflowStateBase state = (WorkflowStateBase) storage.getState();

        Map stateTransitions = (Map) allTransitions.get(state.getName());

        if (stateTransitions == null) {
            return;
        }

        WorkflowTransition transition = (WorkflowTransition) stateTransitions.get("commit");

        if (transition == null) {
            return;
        }

        doAction(transition, storage);
    }

    /**
     * Stores the workflow state of a content version through the internal workflow service.
     *
     */
    public class StateStorage implements WorkflowStateStorage
    {
        /**
         * A non-static inner class, so it reads the handler's states map and initial state
         * directly. The fields are public so that the handler and its subclasses can reach the
         * service, id and caller.
         */
        public final InternalWorkflowService internalWorkflowService;
        public final VersionedContentId contentId;
        public final Caller caller;

        public StateStorage(InternalWorkflowService workflowService, VersionedContentId contentId, Caller user) {
            this.internalWorkflowService = workflowService;
            this.contentId = contentId;
            this.caller = user;
        }
        
        /**
         * State is stored per branch, not per version: the key is the branch id as a string, so
         * all versions on branch 3 share the key "3". With no stored name the handler's initial
         * state applies. A name the handler does not know raises an exception. Every exception is
         * wrapped in a RemoteException.
         */
        public WorkflowState getState()
            throws RemoteException
        {
            try {
                int branchId = getBranchId(contentId);
                String stateData = Integer.toString(branchId);

                String stateName = internalWorkflowService.getWorkflowStateName(stateData, caller);

                WorkflowState retVal;

                if (stateName == null) {
                    retVal =  WorkflowHandlerBase.this.getInitialState();
                } else {
                    retVal = (WorkflowState) states.get(stateName);
                    if (retVal == null) {
                        throw new NullPointerException("Handler has no workflow state called \""
                                + stateName + "\"");
                    }
                }

                return retVal;
            } catch (Exception e) {
                throw new RemoteException ("Could not get workflow state", e);
            }
        }

        /**
         * True only when the version recorded at the last state change equals this content's
         * version. For example, recorded "7" and current version 7 give true, while "6" against 7
         * gives false.
         */
        public boolean isStateChanged()
            throws RemoteException
        {
            try {
                int branchId = getBranchId(contentId);
                String stateData = Integer.toString(branchId);

                String vChgStr = internalWorkflowService.getStateChgVerStr(stateData, caller);

                String currStr = Integer.toString(contentId.getVersion());

                return vChgStr.equals(currStr);

            } catch (Exception e) {
                throw new RemoteException ("Could not get workflow state", e);
            }
        }

        public void setState(WorkflowState state)
            throws RemoteException
        {
            try {
                int branchId = getBranchId(contentId);
                String stateData = Integer.toString(branchId);

                // The name and the version string are written in two separate calls, both keyed on
                // the same branch string.
                internalWorkflowService.setWorkflowStateName(state.getName(), stateData, caller);

                internalWorkflowService.setStateChgVerStr(Integer.toString(contentId.getVersion()), stateData, caller);
            } catch (Exception e) {
                throw new RemoteException ("Could not set workflow state", e);
            }
        }

        /**
         * Returns false when the state removes tags or does not set them. The removeTag check
         * comes first and so takes precedence over setTag. Returns true after tagging the current
         * version. Tag id 1 is used as the work edition tag.
         */
        public boolean updateTags()
            throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException {

            WorkflowStateBase state = (WorkflowStateBase) getState();

            int workEditionTag = 1;

            if (state.removeTag()) {
                // Move the existing work edition tag to version -99.
                internalWorkflowService.setTag(workEditionTag, -99, false, true);

                return false;
            }

            if (!state.setTag()) {
                return false;
            }

            if (state.useBranches()) {
                // In branch mode a stored edition counter picks the tag name, and null counts as
                // 0. For example, a stored "4" selects tag "Edition4" and stores "5" for next
                // time. A counter that is not a number throws a RemoteException.
                String editionString = internalWorkflowService.getEditionNo(caller);

                int editionNo = 0;

                if (editionString != null) {
                    try {
                        editionNo = Integer.parseInt(editionString);
                    } catch (NumberFormatException e) {
                        throw new RemoteException ("Bad edition number", e);
                    }
                }

                int newTag = internalWorkflowService.getTagIdByName("Edition" + editionNo);

                editionString = Integer.toString(editionNo + 1);

                // Store the next edition number.
                internalWorkflowService.setEditionNo (editionString, caller);

                // Set the current version on both the edition tag and the work edition tag.
                int rollbackVersion = contentId.getVersion();
                // The same version number gets both the edition tag and the work edition tag, with
                // different flags for each.
                internalWorkflowService.setTag(newTag, rollbackVersion, true, true);
                internalWorkflowService.setTag(workEditionTag, rollbackVersion, false, true);
            } else {
                // Update the work edition tag.
                internalWorkflowService.setTag(workEditionTag, contentId.getVersion(), false, true);
            }

            return true;
        }

        /**
         * The parameter shadows the field; callers in this class pass the field. The branch is
         * taken from the id itself unless it is -1. In that case the branch the version was
         * created on is used.
         */
        protected int getBranchId(VersionedContentId contentId)
            throws RemoteException
        {
            logger.entering (CLASS, "StateStorage.getBranchId", contentId);
            
            int retVal = -1;

            try {
                retVal = contentId.getBranch();

                if(retVal == -1) {
                    VersionInfo vInfo = internalWorkflowService.getVersionInfo(contentId.getVersion());

                    if (vInfo != null) {
                        retVal = vInfo.getCreatedOnBranch();
                    } else {
                        // If no version info is found, the method returns -1, and state is then
                        // read and written under the key "-1".
                        logger.logp(Level.WARNING, CLASS, "StateStorage.getBranchId", "No such content version: " + contentId);
                    }
                }

                return retVal;

            } finally {
                // The exit is logged from finally, so it is recorded even when the lookup throws.
                // retVal then still holds its last assigned value.
                if (logger.isLoggable(Level.FINER))  {
                    logger.exiting (CLASS, "StateStorage.getBranchId", new Integer (retVal));
                }
            }
        }
    }
}
