package com.dorvavia.ejb.user;

/**
 * A row of the registeredusers table. The fields are filled in by
 * UserSecurityHandlerBean; the password hash is not serialized.
 */
public class UserRegistrationInfoImpl implements UserRegistrationInfo {
    boolean isLdapUser;
    boolean isActive;
    transient String passwordHash;
    int numLogins;
    /** ms */
    long regTime;
    /** ms */
    long lastLoginTime;

    public UserRegistrationInfoImpl() {
    }

    public long getRegistrationTime() {
        return regTime;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public int getNumberOfLogins() {
        return numLogins;
    }

    public boolean isLDAPUser() {
        return isLdapUser;
    }

    public boolean isActive() {
        return isActive;
    }

    public String toString() {
        return "UserRegistrationInfo[ldapUser=" + isLdapUser + ", active=" + isActive
            + ", regTime=" + regTime + ", lastLoginTime=" + lastLoginTime
            + ", numLogins=" + numLogins + "]";
    }
}
