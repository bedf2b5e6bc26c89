package com.dorvavia.ejb.user;

import com.dorvavia.ejb.user.service.UserInfo;

/**
 * Registration data of a user, as kept in the registeredusers table.
 */
public interface UserRegistrationInfo extends UserInfo {
}
