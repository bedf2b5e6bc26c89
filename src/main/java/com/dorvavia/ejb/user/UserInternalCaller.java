package com.dorvavia.ejb.user;

import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

/**
 * Caller carrying either the internal user "0" or the identity
 * and session keys of a wrapped caller.
 */
public final class UserInternalCaller extends Caller {
    UserInternalCaller() {
        // Both the user id and the session key are "0"; no secure session key is passed here.
        super(new UserId("0"), "0");
    }
    
    UserInternalCaller(Caller caller) {
        super(caller.getUserId(), caller.getSessionKey(),
            caller.getSecureSessionKey());
    }
}
