package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.SecurityService;

/**
 * Makes StdCMSubjects. Sessions and permissions are checked by the beans.
 */
public class StdSecurityService implements SecurityService {

    public CMSubject getCMSubject(String principal, String sessionKey, Object privateCredentials) {
        return new StdCMSubject(principal, sessionKey, privateCredentials);
    }
}
