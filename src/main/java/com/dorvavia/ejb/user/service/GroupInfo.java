package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;

import java.io.Serializable;

/**
 * Snapshot of a group. For an LDAP group the user members are LdapDNs and
 * there are no owners.
 */
public interface GroupInfo extends Serializable {

    /**
     * As the interface is Serializable, every implementation's fields must be serializable too.
     */
    GroupId getGroupId();

    String getName();

    /** @return the creation time in ms */
    long getCreationTime();

    PrincipalId getFirstOwnerId();

    /** @return the direct members that are not groups */
    PrincipalId[] getUserMembers();

    /** @return the direct members that are groups */
    PrincipalId[] getGroupMembers();

    /**
     * An LDAP group has no owners.
     */
    PrincipalId[] getOwners();
}
