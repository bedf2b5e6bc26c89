package com.dorvavia.service.cm.api.lock;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;

import java.io.Serializable;

/**
 * A lock on a content.
 */
public interface LockInfo extends Serializable {

    ContentId getLocked();

    CMSubject getLocker();

    /**
     * When the lock expires, in ms since the epoch.
     */
    long getLockTimeoutTime();
}
