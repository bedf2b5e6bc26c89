package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * The workflow state of one content version and the actions available on it.
 */
public class VersionWorkflowInfo implements Serializable
{
    private final RealContentId contentId;
    private final RealContentId workflowId;
    private final String approvedBy;
    private final long approvedTime;
    private final WorkflowState state;
    private final WorkflowAction[] actions;

    /**
     * @param workflowId the workflow of the content, or null for the default workflow.
     * @param approvedBy principal id of the approver, or null.
     */
    public VersionWorkflowInfo(RealContentId contentId, RealContentId workflowId,
                               String approvedBy, long approvedTime,
                               WorkflowState state, WorkflowAction[] actions)
    {
        this.contentId = contentId;
        this.workflowId = workflowId;
        this.approvedBy = approvedBy;
        this.approvedTime = approvedTime;
        this.state = state;
        this.actions = actions;
    }

    public RealContentId getContentId()
    {
        return contentId;
    }

    public RealContentId getWorkflowId()
    {
        return workflowId;
    }

    public String getApprovedBy()
    {
        return approvedBy;
    }

    public long getApprovedTime()
    {
        return approvedTime;
    }

    public WorkflowState getState()
    {
        return state;
    }

    public WorkflowAction[] getActions()
    {
        return actions;
    }
}
