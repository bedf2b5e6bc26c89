package com.dorvavia.user.server;

/**
 * The caller's session key is not valid (not issued here, expired, or not matching the caller).
 */
public class InvalidSessionKeyException extends Exception {
    public InvalidSessionKeyException(String message) {
        super(message);
    }
}
