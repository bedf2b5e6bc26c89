/*
 * Declares reading, describing and appending to the changelist of content events; getChangelist
 * pages through events by EventId and returns the id to resume after.
 */
package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;

/**
 * The changelist of content changes.
 */
public interface BatchService {

    /**
     * Up to maxCount events after startSinceId, oldest first.
     */
    ChangelistResult getChangelist(EventId startSinceId, int maxCount, boolean forceEventLogUpdate,
            CMSubject caller) throws CMSNotFoundException;

    /**
     * CMSServerException is unchecked, so callers are not forced to catch it.
     */
    ChangelistMetadata getChangelistMetadata() throws CMSServerException;

    long getServerTimestamp() throws CMSServerException;

    void recordEvent(EventInfo eventInfo);

    void recordEvents(EventInfo[] eventInfos);
}
