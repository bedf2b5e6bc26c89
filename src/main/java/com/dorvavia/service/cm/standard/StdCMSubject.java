/*
 * Immutable CMSubject built from a principal id, a session key as public credentials and any
 * private credentials object.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.CMSubject;

/**
 * A subject made of a principal id and a session key.
 */
public class StdCMSubject implements CMSubject {

    private final String principal;

    /**
     * Returned by getPublicCredentials, which CMSubject documents as the session key of the login.
     */
    private final String publicCredentials;

    /**
     * Typed Object, so serializing this subject needs the stored value itself to be serializable.
     */
    private final Object privateCredentials;

    public StdCMSubject(String principal, String publicCredentials, Object privateCredentials) {
        this.principal = principal;
        this.publicCredentials = publicCredentials;
        this.privateCredentials = privateCredentials;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getPublicCredentials() {
        return publicCredentials;
    }

    public Object getPrivateCredentials() {
        return privateCredentials;
    }
}
