/*
 * Declares the local EJB interface through which code in the same container uses the content
 * server; callers get an instance from CMServiceLocalHome.create(). It covers majors, content
 * loading and committing, files, locks, workflow, the changelist and events, meta data components,
 * searches and database statistics. Most methods take a CMSubject for the caller, and they report
 * failures as the checked CMS exceptions rather than the LockException family of this package.
 * Several results are raw Map, List or Object[], so callers must cast the elements themselves.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.legacy.ContentWorkflowInfo;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;

/**
 * Local interface of the CMService bean.
 */
public interface CMServiceLocal extends EJBLocalObject {

    /**
     * getMajorByName and getMajorInfo throw FinderException for an unknown major, unlike the CMS
     * exceptions used elsewhere; neither takes a subject.
     */
    MajorInfo getMajorByName(String name) throws FinderException;

    MajorInfo[] getHandledMajors();

    MajorInfo getMajorInfo(int major) throws FinderException;

    /**
     * Addresses content by a ContentId together with a branch and a view time, whereas the
     * overload below takes a RealContentId alone.
     */
    ContentTransfer getContent(ContentId contentId, int branchId, long viewTime,
            ContentTransferFilter filter, CMSubject caller) throws CMSSecurityException;

    ContentTransfer getContent(RealContentId contentId, ContentTransferFilter filter, CMSubject caller)
            throws CMSSecurityException;

    /**
     * Declares conflict and not-found failures, which the getContent methods do not; the filter
     * shapes the returned ContentTransfer.
     */
    ContentTransfer commit(ContentTransferCommand cmd, ContentTransferFilter filter, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Returns an array of RealContentId, whereas removeContentVersion below removes the single
     * version it is given and returns nothing.
     */
    RealContentId[] removeContent(ContentId contentId, CMSubject caller) throws CMSSecurityException,
            CMSNotFoundException, CMSConflictException;

    void removeContentVersion(RealContentId vid, CMSubject caller) throws CMSSecurityException,
            CMSNotFoundException, CMSConflictException;

    ContentId translateExternalId(String externalId, CMSubject caller) throws CMSSecurityException;

    ContentHistory getContentHistory(ContentId id, CMSubject subject) throws CMSServerException,
            CMSSecurityException;

    FileInfo getFileInfo(String uriStr, CMSubject subject) throws CMSServerException, CMSSecurityException;

    FileInfo[] getFileInfos(String[] uris, CMSubject subject) throws CMSServerException, CMSSecurityException;

    byte[] getFile(String uriStr, CMSubject subject) throws CMSServerException, CMSSecurityException;

    /**
     * The target file is given as scheme, host and path, while the file reads and removeFile take
     * one URI string; IOException is declared only here.
     */
    FileInfo uploadFile(String scheme, String host, String path, byte[] data, String mimeType,
            CMSubject subject) throws CMSServerException, CMSSecurityException, CMSConflictException,
            IOException;

    FileInfo removeFile(String uriStr, CMSubject subject) throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException;

    /**
     * The expiry timeout is in milliseconds.
     */
    void lock(ContentId[] ids, long expireTimeoutMillis, CMSubject subject) throws CMSServerException,
            CMSSecurityException, CMSConflictException;

    /**
     * Takes LockInfo records rather than ids. This LockInfo comes from the service API package,
     * not the com.dorvavia.cm.LockInfo carried by LockException.
     */
    void stealLocks(LockInfo[] lockInfos, CMSubject subject) throws CMSServerException, CMSSecurityException,
            CMSConflictException;

    void unlock(ContentId[] ids, CMSubject subject) throws CMSServerException, CMSSecurityException,
            CMSConflictException;

    void assertLocked(ContentId[] ids, CMSubject subject) throws CMSServerException, CMSSecurityException,
            CMSConflictException;

    void forcedUnlock(ContentId[] ids, CMSubject subject) throws CMSServerException, CMSSecurityException,
            CMSConflictException;

    /**
     * getLock, getLocks and getActiveLocks declare only CMSServerException, not security or
     * conflict failures.
     */
    LockInfo getLock(ContentId contentId, CMSubject subject) throws CMSServerException;

    LockInfo[] getLocks(ContentId[] ids, CMSubject subject) throws CMSServerException;

    LockInfo[] getActiveLocks(CMSubject subject) throws CMSServerException;

    /**
     * Takes the workflow's own RealContentId, while the two methods below take the content or
     * version the workflow is attached to.
     */
    WorkflowInfo getWorkflowInfo(RealContentId workflowId, CMSubject subject) throws CMSServerException,
            CMSSecurityException;

    ContentWorkflowInfo getContentWorkflowInfo(ContentId contentId, CMSubject subject)
            throws CMSServerException, CMSSecurityException;

    VersionWorkflowInfo getVersionWorkflowInfo(RealContentId contentId, CMSubject subject)
            throws CMSServerException, CMSSecurityException;

    void setContentWorkflowId(RealContentId contentId, RealContentId workflowId, CMSubject subject)
            throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException;

    void doContentWorkflowAction(RealContentId contentId, WorkflowAction action, CMSubject subject)
            throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException;

    /**
     * ChangelistResult is the type ContentTransactionLog.getChangelist builds from the events it
     * reads plus the id of the last one; here the caller also gives a batch size and a flag to
     * force an event log update.
     */
    ChangelistResult getChangelist(EventId eventId, int batchSize, boolean forceEventLogUpdate,
            CMSubject subject) throws CMSNotFoundException, CMSServerException;

    /**
     * ChangelistMetadata is the type ContentTransactionLog builds from the first and last event
     * ids, with both null when the log is empty.
     */
    ChangelistMetadata getChangelistMetadata() throws CMSServerException;

    long getServerTimestamp() throws CMSServerException;

    /**
     * Takes a ready EventInfo and no subject; recordEvents takes several at once.
     */
    void recordEvent(EventInfo eventInfo) throws CMSServerException;

    void recordEvents(EventInfo[] eventInfos) throws CMSServerException;

    /**
     * Takes the major, a fixed minor and version, whether the content is versioned, and how much
     * version info history to keep.
     */
    RealContentId createNewContent(int major, int fixedMinor, int fixedVersion, boolean versioned,
            int versionInfoHistory, CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException;

    /**
     * Starts from the latest committed version of an existing content.
     */
    RealContentId createNewVersion(RealContentId latestCommittedId, int fixedVersion, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Every command in the batch shares the one filter; one ContentTransfer is returned per
     * command.
     */
    ContentTransfer[] batchCommit(ContentTransferCommand[] cmds, ContentTransferFilter filter,
            CMSubject caller) throws CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Meta data components are addressed by group name and name within a content; the next two
     * methods list the group names and the names in a group.
     */
    String getContentMetaDataComponent(ContentId id, String groupName, String name, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException;

    String[] getContentMetaDataComponentGroupNames(ContentId id, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException;

    String[] getContentMetaDataComponentNames(ContentId id, String groupName, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException;

    void setContentMetaDataComponent(ContentId id, String groupName, String name, String value,
            CMSubject caller) throws CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * legacySave and legacyLoad mirror commit and the RealContentId getContent in their parameters
     * and exceptions.
     */
    ContentTransfer legacySave(ContentTransferCommand cmd, ContentTransferFilter filter, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException, CMSConflictException;

    ContentTransfer legacyLoad(RealContentId contentId, ContentTransferFilter filter, CMSubject caller)
            throws CMSSecurityException;

    ContentInfo loadContentInfo(ContentId id, CMSubject caller) throws CMSSecurityException;

    RealContentId getLatestVersion(ContentId id, CMSubject caller) throws CMSSecurityException;

    ContentHistory loadContentHistory(ContentId id, CMSubject subject) throws CMSServerException,
            CMSSecurityException;

    /**
     * Counts the matches of the expression; the find methods return them as an untyped Object[].
     */
    int countContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException;

    Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException;

    /**
     * limit and offset select a window of the matches, for paging.
     */
    Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, int limit, int offset,
            CMSubject subject) throws CMSSecurityException, CMSNotFoundException;

    Object[] getSecurityChildren(ContentId inContentId, CMSubject subject) throws CMSSecurityException,
            CMSNotFoundException;

    /**
     * versionFlag, groupName and name narrow the referrers returned; the result is an untyped
     * Object[].
     */
    Object[] getReferringContentIds(ContentId inContentId, int versionFlag, String groupName, String name,
            CMSubject subject) throws CMSSecurityException, CMSNotFoundException;

    /**
     * Returns a raw Map for a statistics statement given as an int; resolveNextDbDataStatStatement
     * maps an index to such an int.
     */
    Map getDbDataStats(int statisticsStatement);

    int resolveNextDbDataStatStatement(int index);

    /**
     * Both changelist reads return a raw List capped by maxEntries, one starting from a time and
     * the other from an id.
     */
    List getHolelessChangelistByTime(long time, int maxEntries);

    List getHolelessChangelistById(int id, int maxEntries);
}
