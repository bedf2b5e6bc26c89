package com.dorvavia.service.cm.api;

/**
 * The caller's session is invalid or the caller lacks permission (status 401xx).
 */
public class CMSSecurityException extends Exception {

    private final int statusCode;

    public CMSSecurityException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
