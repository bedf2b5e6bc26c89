package com.dorvavia.user.server;

/**
 * A user with the same login name already exists.
 */
public class NotUniqueException extends Exception {
    public NotUniqueException(String message) {
        super(message);
    }
}
