/*
 * Local home for ContentLocal beans, keyed by VersionedContentId. A bean can be created fresh or
 * from a source id, and both create methods need a Caller. COMP_NAME is the component-environment
 * lookup name and JNDI_NAME is the bare name.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface ContentLocalHome extends EJBLocalHome
{
    public final static String COMP_NAME = "java:comp/env/ejb/ContentLocal";

    public final static String JNDI_NAME = "ejb/ContentLocal";

    /**
     * Create new object.
     */
    public ContentLocal create(VersionedContentId contentId, Caller caller)
        throws CreateException;

    /**
     * Creates a new object from the given source id.
     */
    public ContentLocal create(VersionedContentId contentId,
                               VersionedContentId sourceId,
                               Caller caller)
        throws CreateException;

    /**
     * Looks the bean up by the same VersionedContentId used to create it.
     */
    public ContentLocal findByPrimaryKey(VersionedContentId contentId)
        throws FinderException;
}
