package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;

/**
 * A state of a {@link WorkflowHandlerBase} workflow, with the tag handling that
 * entering the state causes.
 */
public class WorkflowStateBase extends WorkflowState
{
    private final boolean setTag;
    private final boolean removeTag;
    private final boolean useBranches;

    /**
     * @param setTag the version in this state gets the work edition tag.
     * @param removeTag the work edition tag is removed from the content.
     * @param useBranches setting the tag also sets a new "Edition&lt;n&gt;" tag.
     */
    public WorkflowStateBase(String name, String label, String description,
                             boolean setTag, boolean removeTag, boolean useBranches)
    {
        super(name, label, description);
        this.setTag = setTag;
        this.removeTag = removeTag;
        this.useBranches = useBranches;
    }

    public boolean setTag()
    {
        return setTag;
    }

    public boolean removeTag()
    {
        return removeTag;
    }

    public boolean useBranches()
    {
        return useBranches;
    }
}
