package com.dorvavia.user.server;

/**
 * The login name and password (or session key) could not be authenticated.
 */
public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
