package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowAction;

/**
 * An action of {@link SimpleWorkflowHandler}, leading to the state with the given index.
 */
public class WorkflowActionImpl extends WorkflowAction
{
    private final int nextIndex;

    public WorkflowActionImpl(String name, int nextIndex)
    {
        super(name, name);
        this.nextIndex = nextIndex;
    }

    public int getNextIndex()
    {
        return nextIndex;
    }
}
