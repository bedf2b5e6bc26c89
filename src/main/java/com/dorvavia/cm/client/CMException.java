package com.dorvavia.cm.client;

/**
 * A checked failure of a content management operation.
 */
public class CMException extends Exception {

    public CMException(String message) {
        super(message);
    }

    public CMException(String message, Throwable cause) {
        super(message, cause);
    }
}
