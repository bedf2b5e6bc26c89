package com.dorvavia.ejb.user;

import com.dorvavia.user.server.UserId;

/**
 * Id of an LDAP user that has no user data yet. Equal to a UserId with the
 * same id.
 */
public class LdapUserId extends UserId {
    private final String loginName;

    public LdapUserId(String id, String loginName) {
        super(id);
        this.loginName = loginName;
    }

    public String getLoginName() {
        return loginName;
    }
}
