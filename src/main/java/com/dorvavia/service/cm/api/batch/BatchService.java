package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;

/**
 * Operations on many contents at once, and the changelist.
 */
public interface BatchService {

    BatchResult commit(ContentTransferCommand[] contents, ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    BatchResult getContents(RealContentId[] ids, ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException;

    BatchResult getContents(int viewId, long viewTime, ContentId[] ids, ContentTransferFilter filter,
            CMSubject caller) throws CMSServerException;

    /**
     * Up to maxCount events after startSinceId, oldest first.
     */
    ChangelistResult getChangelist(EventId startSinceId, int maxCount, boolean forceEventLogUpdate,
            CMSubject caller) throws CMSNotFoundException;

    ChangelistMetadata getChangelistMetadata() throws CMSServerException;

    long getServerTimestamp() throws CMSServerException;

    void recordEvent(EventInfo eventInfo);

    void recordEvents(EventInfo[] eventInfos);
}
