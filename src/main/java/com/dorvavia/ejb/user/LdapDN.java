package com.dorvavia.ejb.user;

import com.dorvavia.user.server.PrincipalId;

/**
 * A member of an LDAP group: the distinguished name of an LDAP user. The
 * string form is "ldapdn:" followed by the DN.
 */
public class LdapDN extends PrincipalId {
    public static final String PREFIX = "ldapdn:";

    private final String distinguishedName;

    public LdapDN(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getPrincipalIdString() {
        return PREFIX + (distinguishedName == null ? "" : distinguishedName);
    }
}
