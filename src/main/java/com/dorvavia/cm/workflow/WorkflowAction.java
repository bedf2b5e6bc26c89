package com.dorvavia.cm.workflow;

import java.io.Serializable;

/**
 * An action that can be performed on a workflow. Actions are identified by their name.
 */
public class WorkflowAction implements Serializable
{
    private final String name;
    private final String label;

    public WorkflowAction(String name, String label)
    {
        this.name = name;
        this.label = label;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean equals(Object o)
    {
        return o instanceof WorkflowAction && name.equals(((WorkflowAction) o).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }
}
