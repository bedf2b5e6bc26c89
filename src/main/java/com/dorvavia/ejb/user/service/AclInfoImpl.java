/*
 * Holds an access control list's fields as a fixed, serializable snapshot. The constructor keeps
 * the arrays it is given without copying them, while the array getters return shallow copies, so
 * callers cannot reorder or replace the stored elements, though the element objects themselves are
 * shared.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.PrincipalId;

import java.util.Arrays;

public class AclInfoImpl implements AclInfo {
    private final AclId aclId;
    private final String name;
    private final long creationTime;
    private final PrincipalId firstOwnerId;
    private final AclEntry[] entries;
    private final PrincipalId[] owners;

    /**
     * Both arrays must be non-null, since the getters clone them and toString lists them; the
     * caller should not change them after passing them in.
     */
    public AclInfoImpl(AclId aclId, String name, long creationTime, PrincipalId firstOwnerId,
                       AclEntry[] entries, PrincipalId[] owners) {
        this.aclId = aclId;
        this.name = name;
        this.creationTime = creationTime;
        this.firstOwnerId = firstOwnerId;
        this.entries = entries;
        this.owners = owners;
    }

    public AclId getAclId() {
        return aclId;
    }

    public String getName() {
        return name;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public PrincipalId getFirstOwnerId() {
        return firstOwnerId;
    }

    public AclEntry[] getEntries() {
        return entries.clone();
    }

    public PrincipalId[] getOwners() {
        return owners.clone();
    }

    public String toString() {
        return "AclInfo[" + aclId + " '" + name + "' entries=" + Arrays.asList(entries)
            + " owners=" + Arrays.asList(owners) + "]";
    }
}
