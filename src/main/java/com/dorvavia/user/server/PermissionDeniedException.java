package com.dorvavia.user.server;

/**
 * The caller is not allowed to perform the operation.
 */
public class PermissionDeniedException extends Exception {
    public PermissionDeniedException(String message) {
        super(message);
    }
}
