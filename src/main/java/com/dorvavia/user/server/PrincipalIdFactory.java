package com.dorvavia.user.server;

import com.dorvavia.ejb.user.LdapDN;

/**
 * Turns the string form of a principal id back into the id: "group:N" is a
 * GroupId, "group:all" the all principals group, "ldapdn:DN" an LDAP
 * distinguished name, and anything else a UserId.
 */
public final class PrincipalIdFactory {

    private PrincipalIdFactory() {
    }

    /**
     * @throws IllegalArgumentException if the string is null, empty or a
     * malformed group id
     */
    public static PrincipalId createPrincipalId(String s) {
        if (s == null || s.length() == 0) {
            throw new IllegalArgumentException("null or empty principal id");
        }
        if (s.equals(AllPrincipalsId.ALL_PRINCIPALS_STRING)) {
            return AllPrincipalsId.ALL_PRINCIPALS_ID;
        }
        if (s.startsWith(GroupId.PREFIX)) {
            try {
                return new GroupId(Integer.parseInt(s.substring(GroupId.PREFIX.length())));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid group id '" + s + "'");
            }
        }
        if (s.startsWith(LdapDN.PREFIX)) {
            return new LdapDN(s.substring(LdapDN.PREFIX.length()));
        }
        return new UserId(s);
    }
}
