package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;

/**
 * A state of {@link SimpleWorkflowHandler}, known by its index in the handler's state table.
 */
public class WorkflowStateImpl extends WorkflowState
{
    private final int index;

    public WorkflowStateImpl(String name, int index)
    {
        super(name, name, name);
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }
}
