package com.dorvavia.service.cm.legacy;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * The workflow of a content and the workflow info of each of its valid versions.
 */
public class ContentWorkflowInfo implements Serializable
{
    private final ContentId contentId;
    private final RealContentId workflowId;
    private final VersionWorkflowInfo[] versions;

    /**
     * @param workflowId the workflow of the content, or null for the default workflow.
     */
    public ContentWorkflowInfo(ContentId contentId, RealContentId workflowId,
                               VersionWorkflowInfo[] versions)
    {
        this.contentId = contentId;
        this.workflowId = workflowId;
        this.versions = versions;
    }

    public ContentId getContentId()
    {
        return contentId;
    }

    public RealContentId getWorkflowId()
    {
        return workflowId;
    }

    public VersionWorkflowInfo[] getVersions()
    {
        return versions;
    }
}
