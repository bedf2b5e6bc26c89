package com.dorvavia.user.server;

import java.io.Serializable;

/**
 * Id of a principal: a user, a group, the "all principals" group or an LDAP
 * distinguished name. The string form (see {@link PrincipalIdFactory}) is what
 * the acl and group tables store; two ids are equal when their string forms
 * are equal and both or neither are user ids.
 */
public abstract class PrincipalId implements Serializable {

    protected PrincipalId() {
    }

    public abstract String getPrincipalIdString();

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrincipalId)) {
            return false;
        }
        PrincipalId other = (PrincipalId) o;
        if ((this instanceof UserId) != (other instanceof UserId)) {
            return false;
        }
        String s = getPrincipalIdString();
        return s == null ? other.getPrincipalIdString() == null
                         : s.equals(other.getPrincipalIdString());
    }

    public final int hashCode() {
        String s = getPrincipalIdString();
        return s == null ? 0 : s.hashCode();
    }

    public String toString() {
        return getPrincipalIdString();
    }
}
