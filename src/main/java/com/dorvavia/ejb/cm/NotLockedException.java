package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;

/**
 * The caller does not hold the lock of a content; the lock info, if any, is
 * the lock of another user.
 */
public class NotLockedException extends LockException {
    public NotLockedException(String message, LockInfo currentLock, ContentId contentId) {
        super(message, currentLock);
    }
}
