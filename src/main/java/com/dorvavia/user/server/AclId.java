package com.dorvavia.user.server;

import java.io.Serializable;

/**
 * Id of an access control list, also the primary key of the Acl entity bean.
 */
public final class AclId implements Serializable {
    private final int aclId;

    public AclId(int aclId) {
        this.aclId = aclId;
    }

    public int getAclIdInt() {
        return aclId;
    }

    public boolean equals(Object o) {
        return (o instanceof AclId) && ((AclId) o).aclId == aclId;
    }

    public int hashCode() {
        return aclId;
    }

    public String toString() {
        return "acl:" + aclId;
    }
}
