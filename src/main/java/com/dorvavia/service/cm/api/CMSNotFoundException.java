/*
 * Checked not-found exception that carries a content-service status code, which each constructor
 * stores and getStatusCode returns.
 */
package com.dorvavia.service.cm.api;

/**
 * The requested content, version or file does not exist (status 404xx).
 */
public class CMSNotFoundException extends Exception {

    private final int statusCode;

    public CMSNotFoundException(int statusCode) {
        // Passes a null message to the two-argument constructor.
        this(statusCode, null);
    }

    public CMSNotFoundException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public CMSNotFoundException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
