package com.dorvavia.user.server;

/**
 * A new password was rejected (null or too short).
 */
public class InvalidPasswordException extends Exception {
    public InvalidPasswordException(String message) {
        super(message);
    }
}
