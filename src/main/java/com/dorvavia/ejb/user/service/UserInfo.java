package com.dorvavia.ejb.user.service;

import java.io.Serializable;

/**
 * Registration data of a user.
 */
public interface UserInfo extends Serializable {

    /** @return the registration time in ms */
    long getRegistrationTime();

    /** @return the time of the last login in ms, 0 if never */
    long getLastLoginTime();

    int getNumberOfLogins();

    /** @return true if the user is authenticated by the LDAP server */
    boolean isLDAPUser();

    /** @return false if logins are blocked for the user */
    boolean isActive();
}
