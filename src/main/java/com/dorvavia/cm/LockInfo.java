package com.dorvavia.cm;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.user.server.Caller;

import java.io.Serializable;

/**
 * A lock on a content, held by a caller (user and session) on one version until a timeout (ms).
 * 
 * Unversioned content carries the automatic unversioned lock instead: it has no locker, never
 * expires and counts as held by every caller.
 */
public class LockInfo implements Serializable {
    private final Caller locker;

    private final VersionedContentId locked;

    private final long lockTimeoutTime;

    public LockInfo(Caller locker, VersionedContentId locked, long lockTimeoutTime) {
        this.locker = locker;
        this.locked = locked;
        this.lockTimeoutTime = lockTimeoutTime;
    }

    /**
     * Creates the automatic lock of unversioned content; it is never stored.
     */
    public static LockInfo createUnversionedLock(VersionedContentId metaDataId) {
        return new LockInfo(null,
                new VersionedContentId(metaDataId, VersionedContentId.UNVERSIONED_VERSION),
                Long.MAX_VALUE);
    }

    /**
     * The caller holding the lock; null for the unversioned lock.
     */
    public Caller getLocker() {
        return locker;
    }

    public VersionedContentId getLocked() {
        return locked;
    }

    public int getLockedVersion() {
        return locked.getVersion();
    }

    /**
     * The time (ms) when the lock times out.
     */
    public long getLockTimeoutTime() {
        return lockTimeoutTime;
    }

    public boolean hasExpired() {
        return System.currentTimeMillis() > lockTimeoutTime;
    }

    public boolean isUnversionedLock() {
        return locker == null;
    }

    /**
     * True if caller (same user and session) holds the lock, whatever version is locked.
     */
    public boolean isLockedBy(Caller caller) {
        if (isUnversionedLock()) {
            return true;
        }

        return caller != null
                && ObjectUtil.equals(locker.getUserId(), caller.getUserId())
                && ObjectUtil.equals(locker.getSessionKey(), caller.getSessionKey());
    }

    /**
     * True if caller holds the lock on the given version.
     */
    public boolean isLockedBy(int version, Caller caller) {
        if (isUnversionedLock()) {
            return true;
        }

        return getLockedVersion() == version && isLockedBy(caller);
    }

    /**
     * As lockInfo.isLockedBy(caller), false for no lock.
     */
    public static boolean isLockedBy(LockInfo lockInfo, Caller caller) {
        return lockInfo != null && lockInfo.isLockedBy(caller);
    }

    /**
     * As lockInfo.isLockedBy(version, caller), false for no lock.
     */
    public static boolean isLockedBy(LockInfo lockInfo, int version, Caller caller) {
        return lockInfo != null && lockInfo.isLockedBy(version, caller);
    }

    public String toString() {
        if (isUnversionedLock()) {
            return "LockInfo(unversioned lock on " + locked.getContentId() + ")";
        }

        return "LockInfo(" + locked + " locked by " + locker + " until " + lockTimeoutTime + ")";
    }
}
