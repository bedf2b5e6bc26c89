/*
 * Immutable description of a lock: the locked content, the subject holding it and the expiry time.
 * It never checks expiry itself; callers compare getLockTimeoutTime() with
 * System.currentTimeMillis().
 */
package com.dorvavia.service.cm.standard.lock;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;

public class StdLockInfo implements LockInfo {

    private final ContentId locked;

    private final CMSubject locker;

    private final long lockTimeoutTime;

    /**
     * @param lockTimeoutTime expiry in ms since the epoch
     */
    public StdLockInfo(ContentId locked, CMSubject locker, long lockTimeoutTime) {
        // Arguments are stored unchecked, so a null locker or an expiry already in the past is
        // accepted.
        this.locked = locked;
        this.locker = locker;
        this.lockTimeoutTime = lockTimeoutTime;
    }

    public ContentId getLocked() {
        return locked;
    }

    public CMSubject getLocker() {
        return locker;
    }

    public long getLockTimeoutTime() {
        return lockTimeoutTime;
    }
}
