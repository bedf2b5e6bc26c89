/*
 * Serializable holder of a workflow id with its states and actions, all set once in the
 * constructor and returned as given.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * The states and actions of a workflow.
 */
public class WorkflowInfo implements Serializable
{
    private final RealContentId workflowId;
    private final WorkflowState[] states;
    private final WorkflowAction[] actions;

    /**
     * Keeps the caller's arrays without copying them, so later changes to those arrays show
     * through the getters.
     */
    public WorkflowInfo(RealContentId workflowId, WorkflowState[] states, WorkflowAction[] actions)
    {
        this.workflowId = workflowId;
        this.states = states;
        this.actions = actions;
    }

    public RealContentId getWorkflowId()
    {
        return workflowId;
    }

    public WorkflowState[] getStates()
    {
        return states;
    }

    public WorkflowAction[] getActions()
    {
        return actions;
    }
}
