package com.dorvavia.service.cm.api;

/**
 * Internal failure of the content service. Unchecked: it may come from any call.
 */
public class CMSServerException extends RuntimeException {

    private final int statusCode;

    public CMSServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public CMSServerException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
