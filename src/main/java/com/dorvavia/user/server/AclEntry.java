package com.dorvavia.user.server;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The permissions (plain strings) that one principal has in an ACL.
 */
public class AclEntry implements Serializable {
    private final PrincipalId principalId;
    private final Set permissions = new LinkedHashSet();

    public AclEntry(PrincipalId principalId) {
        this.principalId = principalId;
    }

    public PrincipalId getPrincipalId() {
        return principalId;
    }

    /**
     * @return true if the permission was added, false if it was already
     * there or is null or empty
     */
    public boolean addPermission(String permission) {
        if (permission == null || permission.length() == 0) {
            return false;
        }
        return permissions.add(permission);
    }

    public boolean checkPermission(String permission) {
        return permissions.contains(permission);
    }

    public Iterator permissions() {
        return permissions.iterator();
    }

    public String toString() {
        return "AclEntry[" + principalId + " " + permissions + "]";
    }
}
