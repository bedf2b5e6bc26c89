/*
 * Serves the changelist and event-recording parts of BatchService from one ContentTransactionLog
 * built over the service bean's data source. getChangelist can first persist queued events to the
 * log before reading from it. recordEvent and recordEvents turn each EventInfo into a
 * StdRealContentId plus its event type and view, record it, then store. getServerTimestamp reports
 * the JVM clock.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.BatchResult;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdRealContentId;

import java.sql.SQLException;
import java.util.logging.Logger;

public class EJBBatchService implements BatchService, CMServiceSQL {
    protected static final String CLASS = EJBBatchService.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);
    
    public static final int MAX_CHANGES = 2000;
    
    /**
     * The single log that every method here reads from or records into; it is created once per
     * service instance.
     */
    private final ContentTransactionLog contentTransactionLog;
    
    /**
     * Building the log may fail with SQLException, which propagates out of the constructor.
     */
    public EJBBatchService(CMServiceBean serviceBean) throws SQLException {
        contentTransactionLog = new ContentTransactionLog(serviceBean.dataSource);
    }

    public BatchResult commit(ContentTransferCommand[] contents,
            ContentTransferFilter filter, CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        throw new Error("NYI");
    }

    public BatchResult getContents(RealContentId[] ids,
            ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException {
        throw new Error("NYI");
    }

    public BatchResult getContents(int viewId, long viewTime,
            ContentId[] ids, ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException {
        throw new Error("NYI");
    }

    public ChangelistResult getChangelist(EventId startSinceId, int maxCount,
            boolean forceEventLogUpdate, CMSubject caller)
            throws CMSNotFoundException {
        
        if (forceEventLogUpdate) {
            /* Write queued events to the transaction log first. */
            contentTransactionLog.persistQueuedEvents();
        }

        // startSinceId and maxCount pass to the log unchanged.
        return contentTransactionLog.getChangelist(startSinceId, maxCount);
    }

    public ChangelistMetadata getChangelistMetadata()
        throws CMSServerException
    {
        return contentTransactionLog.getChangelistMetadata();
    }
    
    public long getServerTimestamp()
        throws CMSServerException
    {
        // Milliseconds since the epoch from this server's own clock, not from the database.
        return System.currentTimeMillis();
    }

    /**
     * Records one event and stores it at once, so each call performs its own store.
     */
    public void recordEvent(EventInfo eventInfo) {
        contentTransactionLog.recordEvent(new StdRealContentId(
                eventInfo.getContentId(), eventInfo.getVersion()),
                eventInfo.getEventType(), eventInfo.getView());
        
        contentTransactionLog.storeRecordedEvents();
    }
  
    /**
     * All events are recorded first and then stored with one storeRecordedEvents call after the
     * loop; an empty array still makes that call, and a null array throws NullPointerException on
     * length.
     */
    public void recordEvents(EventInfo[] eventInfos) {
        for (int i = 0; i < eventInfos.length; i++) {
            EventInfo eventInfo = eventInfos[i];
            contentTransactionLog.recordEvent(new StdRealContentId(
                    eventInfo.getContentId(), eventInfo.getVersion()),
                    eventInfo.getEventType(), eventInfo.getView());
        }
        
        contentTransactionLog.storeRecordedEvents();
    }
}
