/*
 * Local home for workflow content beans: it creates them from a versioned content id, optionally
 * together with an older id, and finds them by that id.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface WorkflowLocalHome extends EJBLocalHome {
    /**
     * COMP_NAME is JNDI_NAME under the component environment prefix, so the two must be changed
     * together.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowLocal";
    public static final String JNDI_NAME = "ejb/WorkflowLocal";

    public WorkflowLocal create(VersionedContentId contentId, Caller caller)
        throws CreateException;

    /**
     * Creates from a new id and an existing one, for content derived from an earlier version.
     */
    public WorkflowLocal create(VersionedContentId newContentId, VersionedContentId oldContentId, Caller caller)
        throws CreateException;

    public WorkflowLocal findByPrimaryKey(VersionedContentId contentId)
        throws FinderException;

}
