package com.dorvavia.service.cm.api;

/**
 * A request the service does not support (status 50100). Unchecked.
 */
public class CMSNotImplementedException extends RuntimeException {

    private final int statusCode;

    public CMSNotImplementedException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
