package com.dorvavia.service.cm.api;

import java.io.Serializable;

/**
 * The caller of the content service.
 */
public interface CMSubject extends Serializable {

    /**
     * The principal id string of the user, or null.
     */
    String getPrincipal();

    /**
     * The session key of the user's login.
     */
    String getPublicCredentials();

    Object getPrivateCredentials();
}
