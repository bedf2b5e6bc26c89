package com.dorvavia.service.cm.api;

/**
 * Creates subjects for users of the content service.
 */
public interface SecurityService {

    CMSubject getCMSubject(String principal, String sessionKey, Object privateCredentials);
}
