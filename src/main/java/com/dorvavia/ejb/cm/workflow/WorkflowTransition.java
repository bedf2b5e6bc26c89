package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowAction;

/**
 * A transition of a {@link WorkflowHandlerBase} workflow: the action of that name
 * leads from one state to another, guarded by an optional condition and running an
 * optional operation.
 */
public class WorkflowTransition extends WorkflowAction
{
    /**
     * All fields are final and set once by the constructor. Nulls are kept as given, and the
     * getters read null as no permission, condition or operation.
     */
    private final String permissionName;
    private final String fromStateName;
    private final String toStateName;
    private final WorkflowCondition condition;
    private final WorkflowOperation operation;
    private final boolean sendEvent;

    public WorkflowTransition(String name, String label, String permissionName,
                              String fromStateName, String toStateName,
                              WorkflowCondition condition, WorkflowOperation operation,
                              boolean sendEvent)
    {
        // Name and label belong to the WorkflowAction; the state names are stored without checking
        // that such states exist.
        super(name, label);
        this.permissionName = permissionName;
        this.fromStateName = fromStateName;
        this.toStateName = toStateName;
        this.condition = condition;
        this.operation = operation;
        this.sendEvent = sendEvent;
    }

    /** @return the name of the permission that guards the transition, or null if none. */
    public String getPermissionName()
    {
        return permissionName;
    }

    public String getFromStateName()
    {
        return fromStateName;
    }

    public String getToStateName()
    {
        return toStateName;
    }

    /** @return the condition, or null if the transition is always allowed. */
    public WorkflowCondition getCondition()
    {
        return condition;
    }

    /** @return the operation, or null if there is none. */
    public WorkflowOperation getOperation()
    {
        return operation;
    }

    public boolean sendEvent()
    {
        return sendEvent;
    }
}
