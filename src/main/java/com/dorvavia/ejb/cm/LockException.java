package com.dorvavia.ejb.cm;

import com.dorvavia.cm.LockInfo;

/**
 * A content could not be locked, or is not locked by the caller.
 */
public class LockException extends Exception {
    private final LockInfo lockInfo;

    public LockException(String message) {
        this(message, null);
    }

    public LockException(String message, LockInfo lockInfo) {
        super(message);
        this.lockInfo = lockInfo;
    }

    /**
     * @return the lock that is in the way, or null if there is none.
     */
    public LockInfo getLockInfo() {
        return lockInfo;
    }
}
