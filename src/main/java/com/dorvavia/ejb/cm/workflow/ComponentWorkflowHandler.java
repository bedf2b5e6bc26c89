/*
 * Builds a workflow definition from the component groups of a workflow type content. init first
 * reads a default for transition events. It then makes two passes over the group names: each group
 * starting with "state" becomes a state, and each group starting with "transition" becomes a
 * transition. A transition's condition and operation are classes created by reflection. Group
 * "state0" is the initial state, and init fails without it. States and transitions go to the base
 * class through addState and addTransition.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.ContentLocal;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;

public class ComponentWorkflowHandler extends WorkflowHandlerBase
{
   static final long serialVersionUID = -3762476433921881602L;

   private final static String CLASS = ComponentWorkflowHandler.class.getName();

   private final static Logger logger = Logger.getLogger(CLASS);


   /**
    * Set only by init, from the group named exactly "state0". It is null until then, and
    * getInitialState returns it as is.
    */
   protected WorkflowStateBase initialState;

   /**
    * Default for transitions whose group has no sendEvent component. init sets it before the
    * transition pass, because loadTransition reads it.
    */
   protected boolean sendTransitionEvent;


   public void init(WorkflowTypeLocal workflowType, Caller caller) throws RemoteException {
       if (logger.isLoggable(Level.FINER)) {
           logger.entering(CLASS, "init", new Object[] { workflowType, caller });
       }
       try {
           super.init(workflowType, caller);

           String [] groupNames = workflowType.getComponentGroupNames(caller);

           String sendTransitionEventStr = workflowType.getComponent("default", "sendTransitionEvent", caller);

           // Boolean.valueOf gives true only for "true" in any letter case. A missing component
           // (null) or any other text gives false.
           sendTransitionEvent = Boolean.valueOf(sendTransitionEventStr).booleanValue();

           // Init from content
           for (int i = 0; i < groupNames.length; i++) {
               // States are loaded in their own pass before any transition, so every state is
               // added before the first transition. Any group whose name starts with "state", such
               // as "state12" or "stateDraft", becomes a state.
               String groupName = groupNames[i];
               // Load states
               if (groupName.startsWith("state")) {

                   WorkflowStateBase state = loadState(workflowType, groupName, caller);

                   // Only the exact name "state0" marks the initial state. That state is still
                   // added to the state list like the others.
                   if (groupName.equals("state0")) {
                       logger.logp(Level.FINEST, CLASS, "init", "Got initial state");

                       this.initialState = state;
                   }

                   this.addState(state);

                   // The FINEST message is built only when that level is enabled, so the string
                   // concatenation is skipped otherwise.
                   if (logger.isLoggable(Level.FINEST)) {
                       logger.logp(Level.FINEST, CLASS, "init", "Got state " +
                                   groupName + " with name " + state.getName() +
                                   " label " + state.getLabel() +
                                   " description " + state.getStateDescription() +
                                   " setTag " + state.setTag() +
                                   " and removeTag " + state.removeTag());
                   }
               }
           }

           // Load transitions
           for (int i = 0; i < groupNames.length; i++) {

               String groupName = groupNames[i];

               // Same prefix rule as for states: "transition1" or "transitionX" qualify. Groups
               // with neither prefix, such as "default", are skipped in both passes.
               if (groupName.startsWith("transition")) {
                   WorkflowTransition transition = loadTransition(workflowType, groupName, caller);

                   this.addTransition(transition);


                   if (logger.isLoggable(Level.FINEST)) {
                       // A null condition or operation is logged as an empty class name.
                       Object condition = transition.getCondition();
                       String conditionClassName = "";
                       if (condition != null) {
                           conditionClassName = condition.getClass().getName();
                       }

                       Object operation = transition.getOperation();
                       String operationClassName = "";
                       if (operation != null) {
                           operationClassName = operation.getClass().getName();
                       }

                       logger.logp(Level.FINEST, CLASS, "init", "Got transition " +
                                   groupName + " with from state " + transition.getFromStateName() +
                                   " to state " + transition.getToStateName() +
                                   " action " + transition.getName() +
                                   " sendEvent " + transition.sendEvent() +
                                   " condition " + conditionClassName +
                                   " and operation " + operationClassName);

                   }

               }
           }


           // Checked after both passes. A definition without a "state0" group therefore fails even
           // though its other states and transitions were already added.
           if (this.initialState == null) {
               throw new RemoteException("Initial state not set");
           }
       } catch (InvalidSessionKeyException e) {
           throw new EJBException(e);
       } catch (PermissionDeniedException e) {
           throw new EJBException(e);
       } finally {
           logger.exiting(CLASS, "init");
       }

    }

    /**
     * Reads one state's components from the given group. The name is required: null or empty
     * throws RemoteException. Label and description are passed on as read, possibly null. Each
     * flag is true only when its component equals "true" ignoring case, so "TRUE" gives true,
     * while a missing value or "yes" gives false.
     */
    protected WorkflowStateBase loadState(
        ContentLocal workflowType, String groupName, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        String stateName = workflowType.getComponent(groupName, "name", caller);

        if (stateName == null || stateName.length() == 0) {
            throw new RemoteException("No valid state name");
        }

        String stateDescription =
            workflowType.getComponent(groupName, "description", caller);
        String stateLabel = workflowType.getComponent(groupName, "label", caller);

        String stateIsPublic =
            workflowType.getComponent(groupName, "isPublic", caller);
        boolean isPublic =
            stateIsPublic != null && stateIsPublic.equalsIgnoreCase("true");

        String stateIsDead =
            workflowType.getComponent(groupName, "isDead", caller);
        boolean isDead =
            stateIsDead != null && stateIsDead.equalsIgnoreCase("true");

        String stateBranchTag =
            workflowType.getComponent(groupName, "branchTag", caller);
        boolean branchTag =
            stateBranchTag != null && stateBranchTag.equalsIgnoreCase("true");

        return new WorkflowStateBase(
            stateName, stateLabel, stateDescription, isPublic, isDead, branchTag);
    }

    /**
     * Reads one transition's components. From-state, to-state, name and label are passed on
     * unchecked, and the action name fills both the first and the third constructor argument.
     * Condition and operation are optional: a missing class name yields null.
     */
    protected WorkflowTransition loadTransition(ContentLocal workflowType, String groupName, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        String fromStateName = workflowType.getComponent(groupName, "fromState", caller);
        String toStateName = workflowType.getComponent(groupName, "toState", caller);
        String actionName = workflowType.getComponent(groupName, "name", caller);
        String actionLabel = workflowType.getComponent(groupName, "label", caller);

        String conditionClassName =
            workflowType.getComponent(groupName, "condition", caller);
        WorkflowCondition condition =
            (WorkflowCondition) createInstance(
                conditionClassName, WorkflowCondition.class);

        String operationClassName =
            workflowType.getComponent(groupName, "operation", caller);
        WorkflowOperation operation =
            (WorkflowOperation) createInstance(
                operationClassName, WorkflowOperation.class);

        String sendEventStr =
            workflowType.getComponent(groupName, "sendEvent", caller);

        // A per-transition sendEvent overrides the handler default only when it is present. For
        // example, with default "true", a transition with "false" sends no event, and a transition
        // with no sendEvent component sends one.
        boolean sendEvent;
        if (sendEventStr != null) {
            sendEvent = Boolean.valueOf(sendEventStr).booleanValue();
        } else {
            sendEvent = this.sendTransitionEvent;
        }

        return new WorkflowTransition(
                actionName, actionLabel, actionName,
                fromStateName, toStateName,
                condition, operation, sendEvent);
    }

    /**
     * Loads className through Class.forName and creates it with its no-argument constructor. The
     * class is first checked to be assignable to expectedType, so no object of the wrong type is
     * created. A null name returns null. An unknown class becomes a RemoteException. A constructor
     * that cannot be accessed, or a class that cannot be instantiated such as an interface or
     * abstract class, becomes an EJBException.
     */
    protected Object createInstance(String className, Class expectedType)
        throws RemoteException {

        if (className == null) {
            return null;
        }

        try {
            Class theClass = Class.forName(className);

            if (!expectedType.isAssignableFrom(theClass)) {
                throw new RemoteException("Class " + className + " is not of type " + expectedType);
            }

            return theClass.newInstance();
        } catch (ClassNotFoundException cfe) {
            throw new RemoteException("Could not get condition", cfe);
        } catch (IllegalAccessException e) {
            throw new EJBException(e);
        } catch (InstantiationException e) {
            throw new EJBException(e);
        }
    }

    public WorkflowState getInitialState()
        throws RemoteException {
        return initialState;
    }

}
