package com.dorvavia.service.cm.api;

import com.dorvavia.service.cm.api.lock.LockInfo;

/**
 * The request conflicts with the state of the content, for example a lock
 * held by someone else (status 409xx).
 */
public class CMSConflictException extends Exception {

    private final int statusCode;

    private final LockInfo lockInfo;

    public CMSConflictException(int statusCode, String message) {
        this(statusCode, null, message, null);
    }

    public CMSConflictException(int statusCode, String message, Throwable cause) {
        this(statusCode, null, message, cause);
    }

    public CMSConflictException(int statusCode, LockInfo lockInfo, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.lockInfo = lockInfo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The conflicting lock, or null.
     */
    public LockInfo getLockInfo() {
        return lockInfo;
    }
}
