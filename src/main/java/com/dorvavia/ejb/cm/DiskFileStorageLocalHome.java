/*
 * EJB local home for DiskFileStorageLocal beans keyed by VersionedContentId: a bean is created
 * from an id, optionally with a second id to copy from, and is found again by that id as primary
 * key.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface DiskFileStorageLocalHome extends EJBLocalHome {
    /**
     * COMP_NAME is JNDI_NAME placed under the component's java:comp/env namespace.
     */
    static String COMP_NAME = "java:comp/env/ejb/DiskFileStorageLocal";

    static String JNDI_NAME = "ejb/DiskFileStorageLocal";

    public DiskFileStorageLocal create(VersionedContentId id, Caller userCaller)
            throws CreateException;

    public DiskFileStorageLocal create(VersionedContentId id,
                                       VersionedContentId copyFromContentId,
                                       Caller userCaller)
            throws CreateException;

    public DiskFileStorageLocal findByPrimaryKey(VersionedContentId id)
            throws FinderException;
}
