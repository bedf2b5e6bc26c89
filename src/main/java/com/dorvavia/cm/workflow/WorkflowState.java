/*
 * A workflow state with a display label and description; two states are equal and hash alike when
 * their names match, whatever their labels or descriptions.
 */
package com.dorvavia.cm.workflow;

import java.io.Serializable;

/**
 * A state of a workflow. States are identified by their name.
 */
public class WorkflowState implements Serializable
{
    private final String name;
    private final String label;
    private final String description;

    public WorkflowState(String name, String label, String description)
    {
        this.name = name;
        this.label = label;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public String getStateDescription()
    {
        return description;
    }

    /**
     * Compares names only, so a state built with a null name throws NullPointerException here and
     * in hashCode.
     */
    public boolean equals(Object o)
    {
        return o instanceof WorkflowState && name.equals(((WorkflowState) o).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }
}
