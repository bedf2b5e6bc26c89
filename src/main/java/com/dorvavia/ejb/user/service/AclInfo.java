package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.PrincipalId;

import java.io.Serializable;

/**
 * Snapshot of an access control list.
 */
public interface AclInfo extends Serializable {

    AclId getAclId();

    String getName();

    /** @return the creation time in ms */
    long getCreationTime();

    PrincipalId getFirstOwnerId();

    AclEntry[] getEntries();

    PrincipalId[] getOwners();
}
