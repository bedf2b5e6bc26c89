/*
 * Local EJB home for workflow type beans keyed by a VersionedContentId, publishing COMP_NAME and
 * JNDI_NAME as lookup names. A bean is created for a workflow content on behalf of a caller,
 * optionally attached to a second content, and is found again by the workflow content id.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface WorkflowTypeLocalHome extends EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowTypeLocal";
    public static final String JNDI_NAME = "ejb/WorkflowTypeLocal";

    WorkflowTypeLocal create(VersionedContentId workflowContentId,
            Caller callingUser) throws CreateException;
    
    WorkflowTypeLocal create(
            VersionedContentId workflowContentId,
            VersionedContentId contentToAttachTo,
            Caller initiator)
        throws CreateException;

    WorkflowTypeLocal findByPrimaryKey(VersionedContentId workflowContentId) 
        throws FinderException;
}
