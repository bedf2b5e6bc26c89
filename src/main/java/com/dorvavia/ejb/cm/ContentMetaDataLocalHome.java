/*
 * Local home for ContentMetaDataLocal beans, keyed by VersionedContentId. Unlike ContentLocalHome,
 * its create methods take no Caller. It also declares the home method contentRemoved, which
 * receives the removed id, its VersionInfo and the acting caller.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface ContentMetaDataLocalHome extends EJBLocalHome
{
    public final static String COMP_NAME =
        "java:comp/env/ejb/ContentMetaDataLocal";

    public final static String JNDI_NAME =
        "ejb/ContentMetaDataLocal";

    /**
     * Create new object.
     */
    public ContentMetaDataLocal create(VersionedContentId contentId)
        throws CreateException;

    /**
     * Creates a new object from the given source id.
     */
    public ContentMetaDataLocal create(VersionedContentId contentId,
                                       VersionedContentId sourceId)
        throws CreateException;

    /**
     * Uses the same VersionedContentId key that create was given.
     */
    public ContentMetaDataLocal findByPrimaryKey(VersionedContentId contentId)
        throws FinderException;

    /**
     * Called when content is removed.
     */
    public void contentRemoved(VersionedContentId id, VersionInfo info, Caller caller);
}
