/*
 * Converts a CMSubject into a Caller with its public credentials; the UserId is null when the
 * principal is null.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

public class CallerTranslator {

    public Caller getCaller(CMSubject caller) {
        UserId userId = null;
        String principal = caller.getPrincipal();
        
        if (principal != null) {
            userId = new UserId(principal);
        }
        
        return new Caller(userId, caller.getPublicCredentials());
    }
}
