package com.dorvavia.service.cm.api;

/**
 * Status codes of the content service: HTTP status times 100 plus a sub code.
 */
public final class StatusCode {

    private StatusCode() {
    }

    /**
     * True for the success codes 200xx.
     */
    public static boolean isOk(int statusCode) {
        return statusCode >= 20000 && statusCode < 30000;
    }
}
