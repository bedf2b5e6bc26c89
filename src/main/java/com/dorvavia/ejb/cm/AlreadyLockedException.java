package com.dorvavia.ejb.cm;

import com.dorvavia.cm.LockInfo;

/**
 * The content is already locked by another user.
 */
public class AlreadyLockedException extends LockException {

    public AlreadyLockedException(String message, LockInfo currentLock) {
        super(message, currentLock);
    }
}
