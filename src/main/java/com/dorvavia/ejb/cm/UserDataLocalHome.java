/*
 * Local home for user-data entities: one create from a single versioned id, one from a new and an
 * old id, and lookup by versioned id as primary key.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface UserDataLocalHome extends EJBLocalHome {

    public static final String COMP_NAME = "java:comp/env/ejb/UserDataLocal";
    public static final String JNDI_NAME = "ejb/UserDataLocal";

    public UserDataLocal create(VersionedContentId id, Caller caller) throws CreateException;
        
    public UserDataLocal create(VersionedContentId newId, VersionedContentId oldId, Caller caller) throws CreateException;
    
    public UserDataLocal findByPrimaryKey(VersionedContentId id) throws FinderException;
}
