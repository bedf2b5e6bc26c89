package com.dorvavia.ejb.cm;

import com.dorvavia.cm.BranchInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagContentId;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventException;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.event.TagEvent;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.event.EventSenderLocal;
import com.dorvavia.ejb.cm.event.EventSenderLocalHome;
import com.dorvavia.ejb.cm.file.Files;
import com.dorvavia.ejb.cm.workflow.NoWorkflowWorkflowHandler;
import com.dorvavia.ejb.cm.workflow.WorkflowHandler;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.ejb.user.AclLocal;
import com.dorvavia.ejb.user.AclLocalHome;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentInfo;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Entity bean holding the meta data of a content: versions, tags, branches,
 * locks, external id and ACL.
 */
public class ContentMetaDataBean extends ContentBean implements ContentMetaDataSQL {
    /**
     * The class name is passed as source class to every logger entering, exiting and logp call
     * below, so all log records of this bean share one source name.
     */
    protected final static String CLASS = ContentMetaDataBean.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Lock lifetime in milliseconds, read once per bean instance from Configuration; tryLock adds
     * it to the current time whenever the caller passes a timeout of zero or less.
     */
    protected long lockTimeout;
    protected AttributeIdUtil attributeIdUtil;
    /**
     * tagIdUtil resolves a tag id to its name in setTag when a tag that is not yet known for this
     * content is created; both utilities are built from dataSource in setEntityContext.
     */
    protected AttributeIdUtil tagIdUtil;
    /**
     * Created on first use by getEventSender and then reused for the life of the bean instance,
     * across all the identities it takes.
     */
    private EventSenderLocal eventSender = null;
    /**
     * Fallback of getMaxVersions, used when neither the content's own maxversions component nor a
     * non-negative major default exists.
     */
    private int defaultMaxVersions;
    /**
     * Upper bound on the size of the list getOldVersionsToRemove returns; once that many versions
     * are collected the method stops scanning and returns them.
     */
    private int defaultMaxVersionsBatchSize;
    /**
     * When true, beginNewContentVersion calls store() at its end, so the new versioninfo, branch
     * and lock rows are written at once instead of at the next container store.
     */
    private boolean callFlushAfterNewVersion;
    /**
     * Chooses in setStatement between running each meta data statement immediately and collecting
     * the statements in one JDBC batch per table.
     */
    private boolean useBatch;
    /**
     * Built from the configured department major and ROOT_DEPARTMENT_MINOR; getSecurityParentId
     * returns it for any other content without an explicit parent and returns null for this
     * content itself.
     */
    private ContentId rootDepartmentId;

    // meta data
    protected HashMap versionInfos = new HashMap();
    /**
     * Highest version number read from versioninfo, the meta data row included, or raised by
     * setMaxUsedVersionInternal; -1 before anything is known. beginNewContentVersion does not hand
     * out a number below it while this cache is valid.
     */
    protected int maxUsedVersion;
    /**
     * Guards loadVersionInfos; the versionInfos map (data versions keyed by Integer version) and
     * metaDataVersionInfo are only read from the database while it is false.
     */
    protected boolean versionInfosLoaded;
    /**
     * The versioninfo row whose version is META_DATA_VERSION; loadVersionInfos keeps it out of
     * versionInfos, so version lists, sorting and the referral checks see data versions only.
     */
    private VersionInfo metaDataVersionInfo;
    /**
     * Plain tags keyed by Integer tag id; loadTagInfos skips any id already present in
     * branchInfos, so branch points are found among the branches instead.
     */
    protected HashMap tagInfos = new HashMap();
    protected boolean tagInfosLoaded;
    /**
     * Branches keyed by Integer branch id, with HEAD under BranchInfo.HEAD_ID_INT; loadBranchInfos
     * treats an empty result as a removed content and throws NoSuchEntityException.
     */
    protected HashMap branchInfos = new HashMap();
    protected boolean branchInfosLoaded;

    /**
     * Current lock, or null when unlocked; for unversioned content loadLockInfo supplies an
     * unversioned lock when no contentlocks row exists, and such locks are kept out of the diff by
     * tryLock and unlock.
     */
    protected LockInfo lockInfo;
    protected boolean lockInfoLoaded;

    /**
     * Content specific ACL bean, found lazily from the aclId component through JNDI in loadAcl;
     * null when the content has no ACL of its own.
     */
    private AclLocal acl;
    private boolean aclLoaded;
    /**
     * Cached explicit workflow reference filled by getWorkflowId; setWorkflowId updates it
     * together with the stored content reference.
     */
    private VersionedContentId workflowId;

    /**
     * Pending meta data changes since the last store, as deletes, updates and inserts keyed by
     * minorinfo branch, taginfo tag, versioninfo version or the lock; storeMetaDataDiffs writes
     * them and then clears it.
     */
    private ContentMetaDataDiff diff = new ContentMetaDataDiff();
    // special ejb-bean properties

    private String externalId;
    /**
     * When true, externalId reflects the externalids row of this content, where null means that
     * there is no row.
     */
    private boolean externalIdLoaded;

    /**
     * Raised when the security parent, the ACL id or the external id changes while the meta data
     * row is committed; ejbStore turns it into one recorded meta-data-updated change and resets
     * it.
     */
    private boolean sendMetaDataUpdateEvent = false;
    /**
     * Cached handler from getDefaultWorkflowHandler, cleared whenever the bean takes a new
     * identity or reloads.
     */
    private WorkflowHandler defaultWorkflowHandler;

    /**
     * Reader created per bean instance in setEntityContext and destroyed in unsetEntityContext;
     * its major is selected lazily by ensureMajorConfigInitialized, and majorConfigInitialized
     * tells whether that happened for the current identity.
     */
    protected MajorConfigRead majorConfig;
    protected boolean majorConfigInitialized;

    /**
     * Recorder for content changes in the current transaction; the recorded
     * changes are stored by storeRecordedEvents().
     */
    private ContentTransactionLog contentTransactionLog;

    private Map filesByVersion = new HashMap();

    /**
     * The constructor only logs; settings are read in setEntityContext and the per-content state
     * is set up by ejbCreate or ejbLoad.
     */
    public ContentMetaDataBean() {
        super();

        logger.entering(CLASS, "ContentMetaDataBean");

        logger.exiting(CLASS, "ContentMetaDataBean");
    }

    public void setEntityContext(EntityContext ctx) {
        // Every configuration value is read here once per bean instance rather than per content,
        // so a later configuration change is seen only by instances whose context is set
        // afterwards.
        final String methodName = "setEntityContext";
        logger.entering(CLASS, methodName, ctx);

        try {
            super.setEntityContext(ctx);

            lockTimeout = Configuration.getLong(Configuration.NAME____CMD_LOCK_TIMEOUT,
                    Configuration.DEFAULT_CMD_LOCK_TIMEOUT);

            defaultMaxVersions = Configuration.getInt(
                    Configuration.NAME____DEFAULT_MAX_VERSIONS,
                    Configuration.DEFAULT_DEFAULT_MAX_VERSIONS
            );

            defaultMaxVersionsBatchSize = Configuration.getInt(
                    Configuration.NAME____MAX_VERSIONS_BATCH_SIZE,
                    Configuration.DEFAULT_MAX_VERSIONS_BATCH_SIZE
            );

            callFlushAfterNewVersion = Configuration.getBoolean(
                    Configuration.NAME____CALL_EJB_STORE_AFTER_NEW_VERSION,
                    Configuration.DEFAULT_CALL_EJB_STORE_AFTER_NEW_VERSION);

            useBatch = Configuration.getBoolean(
                    Configuration.NAME____USE_BATCHES_ON_CONTENT_META_DATA,
                    Configuration.DEFAULT_USE_BATCHES_ON_CONTENT_META_DATA);

            int rootDepartmentMajor = Configuration.getInt(
                    Configuration.NAME____DEPARTMENT_MAJOR,
                    Configuration.DEFAULT_DEPARTMENT_MAJOR);

            // Only the major of the root department is configurable; its minor is always the
            // constant ROOT_DEPARTMENT_MINOR.
            rootDepartmentId = new ContentId(rootDepartmentMajor, ROOT_DEPARTMENT_MINOR);

            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS, methodName,
                        "DB batches are " + (useBatch ? "ON" : "OFF"));
            }

            // A failure while building the id utilities or reading the major config is logged and
            // converted to an EJBException, so setEntityContext fails as a whole instead of
            // leaving a half set up instance.
            try {
                attributeIdUtil = AttributeIdUtil.getAttributeIdInstance(dataSource);
                tagIdUtil = AttributeIdUtil.getTagIdInstance(dataSource);
                majorConfig = new MajorConfigRead();
                majorConfig.init(dataSource);
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            }

        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * After this call majorConfig is null, so no major config lookup may follow;
     * ensureMajorConfigInitialized and the major default getters would fail on it.
     */
    public void unsetEntityContext() {
        super.unsetEntityContext();

        majorConfig.destroy();
        majorConfig = null;
    }

    /**
     * Resets the per-identity caches for a new primary key. It leaves the version, tag and branch
     * maps and their loaded flags alone: ejbLoad clears those flags right after calling it, and
     * createCommon sets the branch, tag, lock and external id flags itself.
     */
    protected void initialize(VersionedContentId contentMetaDataId) {
        // globals
        contentId = contentMetaDataId;

        // meta
        metaDataVersionInfo = null;
        maxUsedVersion = -1;
        lockInfo = null;
        lockInfoLoaded = false;
        workflowId = null;
        defaultWorkflowHandler = null;
        // properties
        externalId = null;
        externalIdLoaded = false;
        acl = null;
        aclLoaded = false;
        majorConfigInitialized = false;
        contentTransactionLog = null;
        filesByVersion = new HashMap();
    }

    private void initializeDataStorage(
            VersionedContentId copyFromContentId,
            VersionInfo copyFromVersionInfo) throws IOException, SQLException {
        // Delegates to the inherited three argument initializeDataStorage with null as its first
        // argument, keeping the two copy-from arguments.
        initializeDataStorage(null,
                copyFromContentId, copyFromVersionInfo);
    }

    /**
     * Returns the bean to a state without identity after ejbRemove: every cache, loaded flag, the
     * pending diff and the transaction log are dropped, so the next identity starts from database
     * reads.
     */
    protected void uninitialize() {
        super.uninitialize();
        // meta
        metaDataVersionInfo = null;
        maxUsedVersion = -1;
        workflowId = null;
        defaultWorkflowHandler = null;
        lockInfo = null;
        lockInfoLoaded = false;
        // special
        externalId = null;
        externalIdLoaded = false;
        sendMetaDataUpdateEvent = false;

        acl = null;
        aclLoaded = false;

        versionInfos.clear();
        tagInfos.clear();
        branchInfos.clear();
        diff.clear();
        versionInfosLoaded = false;
        branchInfosLoaded = false;
        tagInfosLoaded = false;

        majorConfigInitialized = false;
        contentTransactionLog = null;
    }

    /**
     * Requires that every data version is gone, that only HEAD remains and that hasValidCaller
     * accepts CMServerBean.removeContentVersion as the caller. It then deletes components, content
     * references, files and the external id, swaps the meta data row for a deleted marker, drops
     * the lock, records the removal and stores everything before resetting the bean.
     */
    public void ejbRemove() throws RemoveException {
        final String methodName = "ejbRemove";
        logger.entering(CLASS, methodName, contentId);

        try {
            // Example: with no versions and only HEAD the check passes; any remaining version, or
            // an extra branch created through setTag, fails with RemoveException before anything
            // is changed.
            if (getVersionInfosInternal().size() != 0
                    || getBranchInfosInternal().size() != 1) {
                throw new RemoveException(
                        "ContentMetaData.remove() may only be called when all versions are removed and only HEAD branch remains");
            }
            if (!hasValidCaller("com.dorvavia.ejb.cm.CMServerBean",
                    "removeContentVersion")) {
                throw new RemoveException(
                        "Must call CMServer.removeContentVersion()");
            }
            // Queues deletion of the HEAD minorinfo row (branch 0); setTag refuses to remove HEAD,
            // so this is the place where that row goes away.
            diff.addMinorInfoDiff(0, null, true);

            // An unversioned lock on unversioned content has no contentlocks row, so it is dropped
            // from memory without a delete diff; the unlock further down then finds no lock and
            // queues nothing for it.
            LockInfo currentLock = getLockInfoInternal();
            if (currentLock != null) {
                if (isUnversioned() && currentLock.isUnversionedLock()) {
                    setLockInfoInternal(null); // no unlock diff
                }
            }
            // Clears all component and content reference groups, then deletes the whole file tree
            // of the content; the Files handle is closed even when the delete fails.
            components.clearAllGroups();
            contentRefs.clearAllRefGroups();

            Files files = getFiles();

            try {
                files.deleteDirectory("", true);
            } finally {
                files.close();
            }

            // The externalids row is deleted with a direct statement; the diff written by
            // storeMetaDataDiffs only handles minorinfo, taginfo, versioninfo and lock keys.
            Connection connection = null;

            try {
                connection = dataSource.getConnection();
                String sql = DELETE_EXTERNALID_SQL;
                Object[] values = new Object[] {
                        contentId.getMajor(),
                        contentId.getMinor() };
                JDBCUtil.executeUpdate(connection, sql, values, Level.FINE,
                        logger, CLASS, methodName);
            } finally {
                JDBCUtil.close(connection);
            }

            // Also marks the external id as loaded, so no later read in this call sequence
            // refetches the deleted row; if the meta data row is committed this raises
            // sendMetaDataUpdateEvent as well.
            setExternalIdInternal(null);

            // getMetaDataVersionInfoInternal throws NoSuchEntityException when the meta data row
            // is missing. The marker copies branch, previous version, approval time, creator and
            // approver, sets the three data versions to -1, stamps the removal time in whole
            // seconds and leaves committedBy empty.
            VersionInfo current = getMetaDataVersionInfoInternal();
            // marker version info for the deleted content
            VersionInfo deleted = new VersionInfo(
                    -5,
                    current.getCreatedOnBranch(),
                    current.getPreviousVersion(),
                    -1,
                    -1,
                    -1,
                    currentTimeMillisForStorage(),
                    current.getWorkflowApproved(),
                    current.getCreatedBy(),
                    null /* committedBy */,
                    current.getApprovedBy());
            // replace the meta data version info by the deleted marker
            diff.addVersionInfoDiff(contentId.getVersion(), null, true);
            // Both the delete of the old meta data key and the insert of the marker key wait in
            // the diff; storeMetaDataDiffs runs deletes before inserts.
            diff.addVersionInfoDiff(deleted.getVersion(), deleted, false);
            unlock(); // NOTE: this causes a change to contentlocks in the diff

            // The removal is recorded, then storeRecordedEvents flushes the log, then store()
            // writes the diff; uninitialize comes last because store() still needs contentId and
            // the queued diff.
            getContentChangesRecorder().recordContentRemoved(
                    new StdContentId(contentId.getMajor(), contentId
                            .getMinor()));

            storeRecordedEvents();

            store();

            uninitialize();

        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } catch (IOException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Called by the container to store the bean state to the DB.
     */
    public void ejbStore() {
        // The inherited ejbStore runs first; a pending meta data update is then turned into one
        // recorded change, and the transaction log is flushed and dropped.
        logger.entering(CLASS, "ejbStore", contentId);
        try {
            super.ejbStore();

            if (sendMetaDataUpdateEvent) {
                getContentChangesRecorder().recordContentMetaDataUpdated(
                        new StdContentId(
                                contentId.getMajor(),
                                contentId.getMinor()));

                sendMetaDataUpdateEvent = false;
            }

            storeRecordedEvents();
        } finally {
            logger.exiting(CLASS, "ejbStore");
        }
    }

    /**
     * Sets up the meta data of a new content with an initial HEAD branch.
     * Major config content also gets an initial version 0.
     *
     * @param newContentMetaDataId id of the new content meta data
     */
    private void createCommon(
            VersionedContentId newContentMetaDataId,
            VersionedContentId copyFromContentId,
            VersionInfo copyFromVersionInfo) throws CreateException {
        // Only the meta data key may be created; a data version key fails with CreateException
        // before any state is touched.
        if (newContentMetaDataId.getVersion() != VersionedContentId.META_DATA_VERSION) {
            throw new CreateException(
                    "ContentMetaData must have version VersionedContentId.META_DATA_VERSION");
        }

        // initialize must run before anything reads contentId, because every loader and diff
        // writer below queries by its major and minor.
        initialize(newContentMetaDataId);

        // For major 0 the meta data row is committed at creation time and a committed version 0 is
        // added below; ejbFindByPrimaryKey creates such contents on demand.
        boolean isMajorConfigContent = newContentMetaDataId.getMajor() == 0;

        // meta
        int version = -1;
        // The meta data row starts with version -1, no branch, previous version -99, data versions
        // -1, no users and, except for major 0, a committed time of -1, so it counts as
        // uncommitted.
        int createdOnBranch = -1;
        int previousVersion = -99;

        int componentsVersion = -1;
        int contentRefsVersion = -1;
        int filesVersion = -1;

        long committedMillis = isMajorConfigContent ? currentTimeMillisForStorage() : -1;
        long workflowApproved = -1;

        UserId createdBy = null;
        UserId committedBy = null;
        UserId approvedBy = null;

        // remove any old versioninfos
        Map vifs = getVersionInfosInternal();

        // The map may be unloaded on a pooled instance, so getVersionInfosInternal reads any
        // versioninfo rows still stored for this key; each is queued for deletion and removed
        // through the iterator so the map can shrink during the loop.
        for (Iterator iterator = vifs.keySet().iterator(); iterator.hasNext();) {
            int versionToRemove = ((Integer) iterator.next()).intValue();

            diff.addVersionInfoDiff(versionToRemove, null, true);

            iterator.remove();
        }

        metaDataVersionInfo = new VersionInfo(version, createdOnBranch,
                previousVersion, componentsVersion, contentRefsVersion,
                filesVersion, committedMillis, workflowApproved, createdBy,
                committedBy, approvedBy);

        // The meta data row is queued as an insert; it lives in metaDataVersionInfo, not in vifs.
        diff.addVersionInfoDiff(version, metaDataVersionInfo, false);

        // Every new content starts with the initial HEAD branch in memory and a queued minorinfo
        // insert for branch 0; branchInfosLoaded is set so no database read replaces it later.
        BranchInfo headBranch = BranchInfo.INITIAL_HEAD;

        branchInfos.put(BranchInfo.HEAD_ID_INT, headBranch);
        diff.addMinorInfoDiff(0, headBranch, false);
        branchInfosLoaded = true;

        // Example for major 0: version 0 is inserted committed with all three data versions 0,
        // maxUsedVersion becomes 0, and HEAD is replaced by a copy whose latest and latest
        // committed versions are both 0, queued as an update of branch 0 after the insert.
        if (isMajorConfigContent) {
            version = 0;
            createdOnBranch = 0;
            componentsVersion = 0;
            contentRefsVersion = 0;
            filesVersion = 0;
            VersionInfo emptyDummy = new VersionInfo(version, createdOnBranch,
                    previousVersion, componentsVersion, contentRefsVersion,
                    filesVersion, committedMillis, workflowApproved, createdBy,
                    committedBy, approvedBy);

            vifs.put(new Integer(version), emptyDummy);
            setMaxUsedVersionInternal(version);

            diff.addVersionInfoDiff(version, emptyDummy, false);

            BranchInfo newBranchInfo = new BranchInfo(headBranch.getTagId(),
                    headBranch.getTagName(), headBranch.getVersion(), version,
                    version);
            this.getBranchInfosInternal().put(BranchInfo.HEAD_ID_INT, newBranchInfo);
            diff.addMinorInfoDiff(0, newBranchInfo, true);
        }

        // A new content has no tags, no lock and no external id, so these caches are declared
        // loaded and empty instead of being read from the database.
        tagInfosLoaded = true;

        lockInfoLoaded = true;

        externalIdLoaded = true;

        majorConfigInitialized = false;

        // create internal structures
        try {
            // With copy-from arguments set, the inherited storage setup copies data from that
            // version of another content; with nulls it only prepares the storage.
            initializeDataStorage(copyFromContentId, copyFromVersionInfo);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } catch (IOException e) {
            throw new EJBException(e);
        }

        // Writes the inherited data and the queued meta data rows inside create instead of waiting
        // for ejbStore.
        store();
    }

    public VersionedContentId ejbCreate(VersionedContentId newContentMetaDataId)
            throws CreateException {
        logger.entering(CLASS, "ejbCreate", newContentMetaDataId);
        try {
            // A brand new content has no ACL, so the ACL cache is marked loaded with null instead
            // of being looked up on first use.
            createCommon(newContentMetaDataId, null, null);
            aclLoaded = true;
            return newContentMetaDataId;
        } finally {
            logger.exiting(CLASS, "ejbCreate");
        }
    }

    public void ejbPostCreate(VersionedContentId newContentMetaDataId) {
        logger.entering(CLASS, "ejbPostCreate", newContentMetaDataId);
        try {
            // The local EJB object is available from the context only from ejbPostCreate on, so
            // the metaData reference is set here and in ejbLoad.
            metaData = (ContentMetaDataLocal) ctx.getEJBLocalObject();
        } finally {
            logger.exiting(CLASS, "ejbPostCreate");
        }
    }

    /**
     * @param originalContentMetaDataId -
     *            content version the new one is created from when it belongs
     *            to another content
     */
    public VersionedContentId ejbCreate(VersionedContentId newContentMetaDataId,
            VersionedContentId originalContentMetaDataId) throws CreateException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "ejbCreate", new Object[] {
                    newContentMetaDataId, originalContentMetaDataId });
        }

        try {
            // Same major and minor means a new meta data for the same content with nothing to
            // copy; otherwise the source content's meta data bean is found and the VersionInfo of
            // the given source version is read, so its data can be copied into the new content.
            if (newContentMetaDataId.equalsIgnoreVersion(originalContentMetaDataId)) {
                // same content, not copying
                createCommon(newContentMetaDataId, null, null);
            } else {
                try {
                    ContentMetaDataLocal metaData = getMetaDataHome()
                            .findByPrimaryKey(originalContentMetaDataId);
                    VersionInfo fromVersionInfo = metaData
                            .getVersionInfo(originalContentMetaDataId.getVersion());

                    createCommon(newContentMetaDataId,
                            originalContentMetaDataId,
                            fromVersionInfo);
                } catch (RemoteException e) {
                    throw new EJBException(e);
                } catch (FinderException e) {
                    throw new EJBException(e);
                }
            }
            return newContentMetaDataId;
        } finally {
            logger.exiting(CLASS, "ejbCreate");
        }
    }

    public void ejbPostCreate(VersionedContentId newContentMetaDataId,
            VersionedContentId originalContentMetaDataId) {
        // Both create forms share the same post-create step; the original id is not needed here.
        ejbPostCreate(newContentMetaDataId);
    }

    public void ejbLoad() {
        logger.entering(CLASS, "ejbLoad", contentId);
        try {
            // The identity comes from the primary key; the data storage is then opened without
            // copying and filled by the inherited loader.
            initialize((VersionedContentId) ctx.getPrimaryKey());
            metaData = (ContentMetaDataLocal) ctx.getEJBLocalObject();

            try {
                // open files but do not copy anything
                initializeDataStorage(null /* copyFrom */, null /* copyFrom */);
                loadFromDataStorage();
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } catch (IOException e) {
                throw new EJBException(e);
            }

            // Anything queued before the load is discarded and every meta data cache is marked
            // unloaded, so each part is read from the database on its first use after this load.
            diff.clear();

            lockInfoLoaded = false;
            versionInfosLoaded = false;
            branchInfosLoaded = false;
            tagInfosLoaded = false;

            externalIdLoaded = false;
            aclLoaded = false;

            workflowId = null;
            defaultWorkflowHandler = null;
            majorConfigInitialized = false;
        } finally {
            logger.exiting(CLASS, "ejbLoad");
        }
    }

    /**
     * Both lookups read the major config of this content's major, selecting that major first if
     * needed; SQL errors are logged and become EJBExceptions.
     */
    private ContentId getMajorConfigContentReference(String groupName, String name) {
        ensureMajorConfigInitialized();

        try {
            return majorConfig.getContentRef(groupName, name);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    private String getMajorConfigComponent(String groupName, String name) {
        ensureMajorConfigInitialized();

        try {
            return majorConfig.getComponent(groupName, name);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * Selects the major once per identity; initialize, ejbLoad and uninitialize reset the flag, so
     * a new identity with another major selects again.
     */
    private void ensureMajorConfigInitialized() {
        if (!majorConfigInitialized) {
            majorConfig.initMajorConfigVersion(contentId.getMajor());
            majorConfigInitialized = true;
        }
    }

    /**
     * Sets the default security parent on newly created content.
     */
    private void createCallback(Caller caller) {
        // Runs from beginNewContentVersion for the first version of a new content, after tryLock
        // has given the caller the lock that setSecurityParentIdInternal asserts. The major's
        // default parent is tried first; when both sources give null the parent stays unset and
        // getSecurityParentId falls back to the root department. Checked exceptions become
        // EJBExceptions.
        try {
            ContentId defaultSecurityParentId = getMajorDefaultSecurityParent();

            if (defaultSecurityParentId == null) {
                defaultSecurityParentId = getUserDataSecurityParent(caller);
            }

            if (defaultSecurityParentId != null) {
                // true marks the stored parent as a default only, through the
                // securityParentIdIsOnlyDefault component.
                setSecurityParentIdInternal(defaultSecurityParentId, true,
                        caller);
            }
        } catch (LockException e) {
            throw new EJBException(e);
        } catch (InvalidSessionKeyException e) {
            throw new EJBException(e);
        } catch (PermissionDeniedException e) {
            throw new EJBException(e);
        } catch (RemoteException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Keys with a data version or a symbolic id never match. When the inherited finder fails for
     * major 0, the content is created through the home and its key returned; for any other major
     * the FinderException is rethrown. CreateException and RemoteException from the create path
     * become EJBExceptions.
     */
    public VersionedContentId ejbFindByPrimaryKey(VersionedContentId findContentMetaDataId)
            throws FinderException {
        logger.entering(CLASS, "ejbFindByPrimaryKey", findContentMetaDataId);

        try {
            if (findContentMetaDataId.getVersion() != VersionedContentId.META_DATA_VERSION) {
                throw new ObjectNotFoundException(
                        "ContentMetaData must have version VersionedContentId.META_DATA_VERSION");
            }

            if (findContentMetaDataId.isSymbolicId()) {
                throw new ObjectNotFoundException("Unexpected symbolic ID: "
                        + findContentMetaDataId);
            }

            try {
                return super.ejbFindByPrimaryKey(findContentMetaDataId);
            } catch (FinderException e) {
                int major = findContentMetaDataId.getMajor();

                if (major == 0) {
                    logger.config("Auto-create of MajorConfig content "
                            + findContentMetaDataId.getContentId());

                    // Creating through the home runs the full ejbCreate and ejbPostCreate on a
                    // bean instance, so the finder can return the key as if it had been found.
                    getMetaDataHome().create(findContentMetaDataId);

                    return findContentMetaDataId;
                } else {
                    throw e;
                }
            }
        } catch (CreateException e) {
            throw new EJBException(e);
        } catch (RemoteException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "ejbFindByPrimaryKey");
        }
    }

    /**
     * Creator and creation time come from the created and createdBy components when both are
     * usable; otherwise from the oldest committed version, or, when acceptUncommittedContent is
     * true and nothing is committed, from the oldest version of any state.
     */
    public ContentInfo getContentInfo(boolean acceptUncommittedContent) throws CMSNotFoundException {
        StdContentId cid = new StdContentId(contentId.getMajor(),
                contentId.getMinor());

        String createdBy = getComponent("dorvavia.ContentMetaData", "createdBy");
        long createdTime = -1;

        // If created is missing or not a number, Long.parseLong throws NumberFormatException and
        // createdBy is cleared, which sends the code into the version fallback below.
        if (createdBy != null) {
            String createdTimeStr = getComponent("dorvavia.ContentMetaData", "created");

            try {
                createdTime = Long.parseLong(createdTimeStr);
            } catch (NumberFormatException e) {
                createdBy = null;
            }
        }

        if (createdBy == null) {
            // Sorted by ascending version, so the first committed entry is the oldest committed
            // version. Example: 3 uncommitted, 5 committed and 7 committed give version 5.
            VersionInfo[] sortedVersionInfos = getVersionInfos();
            VersionInfo firstVersion = null;

            // get first committed version
            for (int i = 0; i < sortedVersionInfos.length; i++) {
                if (sortedVersionInfos[i].isCommitted()) {
                    firstVersion = sortedVersionInfos[i];
                    break;
                }
            }

            // With no committed version and acceptUncommittedContent false, the content counts as
            // not found even if it has uncommitted versions.
            if (firstVersion == null && !acceptUncommittedContent) {
                throw new CMSNotFoundException(
                        40407,
                        "Content " + cid + " not valid, no " + "valid versions");
            }

            // fall back to the first uncommitted version
            if (firstVersion == null && acceptUncommittedContent
                    && sortedVersionInfos != null && sortedVersionInfos.length > 0) {

                firstVersion = sortedVersionInfos[0];
            }

            if (firstVersion != null) {
                // The committer is preferred and the creator used when no committer is stored; for
                // an uncommitted fallback version the time taken is its committed value of -1.
                UserId userId = firstVersion.getCommittedBy();

                if (userId == null) {
                    userId = firstVersion.getCreatedBy();
                }

                createdBy = (userId != null ? userId.getPrincipalIdString()
                        : null);

                createdTime = firstVersion.getCommitted();
            }
        }

        // The content ACL is reported as a content id in CMServiceBean.ACL_MAJOR with the ACL
        // number as minor; the security parent is copied into a StdContentId carrying only major
        // and minor.
        StdContentId aclContentId = (getAclId() != null ? new StdContentId(CMServiceBean.ACL_MAJOR, getAclId().getAclIdInt())
                : null);
        StdContentId securityParentId = (getSecurityParentId() != null ? new StdContentId(
                getSecurityParentId().getMajor(), getSecurityParentId()
                        .getMinor())
                : null);

        // The real content id points at the latest committed version of branch 0, which setTag
        // maps to HEAD; that is -99 when HEAD has no committed version.
        return new StdContentInfo(
                cid,
                !isUnversioned(),
                getExternalIdInternal(),
                createdBy,
                createdTime,
                aclContentId,
                securityParentId,
                new StdRealContentId(cid, getLatestCommittedVersion(0)));
    }

    /**
     * Copies the data versions, without the meta data row, into an array and sorts it. With
     * uncommittedFirst, uncommitted versions come before committed ones and each group is
     * ascending; otherwise the order is ascending by version only. Example: 5 committed, 3 and 7
     * uncommitted sort as 3, 7, 5 with uncommittedFirst and 3, 5, 7 without.
     */
    private VersionInfo[] getVersionInfos(final boolean uncommittedFirst) {
        logger.entering(CLASS, "getVersionInfos");

        try {
            Map vifs = getVersionInfosInternal();
            VersionInfo[] versionInfos = (VersionInfo[]) vifs.values().toArray(
                    new VersionInfo[vifs.size()]);

            Arrays.sort(versionInfos, new Comparator() {
                public int compare(Object o1, Object o2) {
                    int result = 0;

                    if (uncommittedFirst) {
                        boolean c1 = ((VersionInfo) o1).isCommitted();
                        boolean c2 = ((VersionInfo) o2).isCommitted();

                        if (c1 == c2) {
                            result = 0;
                        } else if (c1) {
                            result = 1;
                        } else {
                            result = -1;
                        }
                    }

                    // Versions are compared with explicit branches, which cannot overflow the way
                    // subtracting two large ints could.
                    if (result == 0) {
                        int v1 = ((VersionInfo) o1).getVersion();
                        int v2 = ((VersionInfo) o2).getVersion();

                        if (v1 < v2) {
                            result = -1;
                        } else if (v1 == v2) {
                            result = 0;
                        } else {
                            result = 1;
                        }
                    }
                    return result;
                }
            });

            return versionInfos;
        } finally {
            logger.exiting(CLASS, "getVersionInfos");
        }
    }

    /**
     * Ascending by version number, with uncommitted and committed versions mixed.
     */
    public VersionInfo[] getVersionInfos() {
        return getVersionInfos(false);
    }

    /**
     * VersionInfo uses real versions. Symbolic versions are translated by this
     * bean; the meta data version returns the meta data VersionInfo.
     */
    public VersionInfo getVersionInfo(int version, int branch) {
        logger.entering(CLASS, "getVersionInfo");

        try {
            // The meta data version returns the meta data row; other negative versions are
            // resolved by translateSymbolicVersion on the given branch. An unresolved symbol
            // yields -99 and therefore null, as does any version without a row.
            if (version == VersionedContentId.META_DATA_VERSION) {
                return getMetaDataVersionInfoInternal();
            } else {
                if (version < 0) {
                    version = translateSymbolicVersion(version, branch);
                }

                return (VersionInfo) getVersionInfosInternal().get(new Integer(version));
            }
        } finally {
            logger.exiting(CLASS, "getVersionInfo");
        }
    }

    public VersionInfo getVersionInfo(int version) {
        // UNDEFINED_BRANCH is passed on to translateSymbolicVersion; for LATEST and
        // LATEST_COMMITTED it is looked up as a branch id, giving -99 unless a branch with that id
        // exists.
        return getVersionInfo(version, BranchContentId.UNDEFINED_BRANCH);
    }

    /**
     * @return -99 if no default stage,
     *         otherwise defaultStageTagInfo.version
     */
    private int getDefaultStageVersion() {
        // The default stage is the tag stored under TagInfo.DEFAULT_STAGE_ID_INT;
        // commitNewContentVersion compares its version with the version being committed.
        logger.entering(CLASS, "getDefaultStageVersion");

        try {
            TagInfo tagInfo = (TagInfo) getTagInfosInternal().get(TagInfo.DEFAULT_STAGE_ID_INT);

            if (tagInfo == null) {
                return -99;
            } else {
                return tagInfo.getVersion();
            }
        } finally {
            logger.exiting(CLASS, "getDefaultStageVersion");
        }
    }

    public int getLatestVersion(int branch) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getLatestVersion", new Integer(branch));
        }

        try {
            // A branch id without an entry yields -99, not an exception, unlike
            // updateLatestVersion which throws EJBException for a missing branch.
            BranchInfo branchInfo = (BranchInfo) getBranchInfosInternal().get(new Integer(
                    branch));

            if (branchInfo == null) {
                return -99;
            }

            return branchInfo.getLatestVersion();
        } finally {
            logger.exiting(CLASS, "getLatestVersion");
        }
    }

    public int getLatestCommittedVersion(int branch) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getLatestCommittedVersion",
                    new Integer(branch));
        }

        try {
            // Same lookup as getLatestVersion but reading the latest committed pointer, which is
            // -99 for a branch without committed versions.
            BranchInfo branchInfo = (BranchInfo) getBranchInfosInternal().get(new Integer(
                    branch));

            if (branchInfo == null) {
                return -99;
            }

            return branchInfo.getLatestCommittedVersion();
        } finally {
            logger.exiting(CLASS, "getLatestCommittedVersion");
        }
    }

    /**
     * Shortcut boolean operation.
     */
    public boolean isUnversioned() {
        // True exactly when the unversioned component holds a version number; the component is
        // read on every call, and a non-numeric value throws NumberFormatException from
        // getUnversionedVersion.
        logger.entering(CLASS, "isUnversioned");

        try {
            return getUnversionedVersion() != -99;
        } finally {
            logger.exiting(CLASS, "isUnversioned");
        }
    }

    public int getUnversionedVersion() {
        logger.entering(CLASS, "getUnversionedVersion");

        try {
            // The unversioned component stores the version that currently acts as the unversioned
            // content; -99 is returned when it is absent.
            int retVal = -99;
            String versionString = getComponent("dorvavia.ContentMetaData", "unversioned");

            if (versionString != null) {
                retVal = Integer.parseInt(versionString);
            }

            return retVal;
        } finally {
            logger.exiting(CLASS, "getUnversionedVersion");
        }
    }

    public int beginNewContentVersion(
            int startVersion,
            int branch,
            boolean unversioned,
            Caller caller)
            throws CreateException, LockException {
        // New version numbers are seconds since the epoch, raised to at least maxUsedVersion and
        // then stepped past any number already taken. Example: the clock gives 1000,
        // maxUsedVersion is 1002 and 1002 exists, so 1003 is used; two versions begun within one
        // second therefore get consecutive numbers.
        int newVersion = (int) (System.currentTimeMillis() / 1000);
        int maxUsedVersion = getMaxUsedVersionInternal();

        if (newVersion < maxUsedVersion) {
            newVersion = maxUsedVersion;
        }

        Map vifs = getVersionInfosInternal();

        while (vifs.get(new Integer(newVersion)) != null) {
            newVersion++;
        }

        // The explicit form below does all checks, locking and queuing; this form only picks the
        // number and returns it.
        beginNewContentVersion(newVersion, startVersion, branch, unversioned,
                caller);

        return newVersion;
    }

    public void beginNewContentVersion(
            int newVersion,
            int startVersion,
            int branch,
            boolean unversioned,
            Caller caller)
            throws CreateException, LockException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "beginNewContentVersion", new Object[] {
                    new Integer(startVersion),
                    new Integer(branch),
                    new Boolean(unversioned), caller });
        }

        try {
            // The new number must be free and non-negative. By default the version owns its data,
            // with all three data versions equal to the new number; a start version can make it
            // share that version's data instead. The caller must be able to lock the new version,
            // and the branch's latest pointer moves to it.
            Map vifs = getVersionInfosInternal();

            // DuplicateKeyException is a CreateException, so callers see both failures below as
            // create errors.
            if (vifs.containsKey(new Integer(newVersion))) {
                throw new DuplicateKeyException(
                        "Trying to create existing version "
                                + new VersionedContentId(contentId, newVersion));
            }

            if (newVersion < 0) {
                throw new CreateException("Trying to create bad version "
                        + new VersionedContentId(contentId, newVersion));
            }

            int newComponentsVersion = newVersion;
            int newContentRefsVersion = newVersion;
            int newFilesVersion = newVersion;

            // -99 means that no start version was given.
            if (startVersion != -99) {
                VersionInfo startVersionInfo = getVersionInfo(startVersion);

                if (startVersionInfo == null) {
                    throw new CreateException("Non-existing start version "
                            + new VersionedContentId(contentId, startVersion));
                }

                // The start version's data versions are reused when it is committed and the new
                // version stays versioned, or when content and request are both unversioned.
                // Example: committed start 10 with components 8, refs 10 and files 9 gives the new
                // version exactly those numbers; an uncommitted start in versioned mode leaves it
                // its own numbers.
                if ((startVersionInfo.getCommitted() != -1L && !unversioned)
                        || (isUnversioned() && unversioned)) {
                    // copy actual data
                    newComponentsVersion = startVersionInfo.getComponentsVersion();
                    newContentRefsVersion = startVersionInfo.getContentRefsVersion();
                    newFilesVersion = startVersionInfo.getFilesVersion();
                }
            } else {
                if (!unversioned) {
                    // check if default is unversioned
                    try {
                        // Without a start version the major's default decides whether the content
                        // becomes unversioned. EJBExceptions propagate; other failures only log a
                        // warning, unless the transaction is already marked rollback-only.
                        unversioned = getMajorDefaultUnversioned();
                    } catch (EJBException e) {
                        throw e;
                    } catch (Exception e) {
                        if (ctx.getRollbackOnly()) {
                            throw new EJBException(e);
                        } else {
                            logger.logp(Level.WARNING, CLASS,
                                    "beginNewContentVersion",
                                    "Exception while accessing config content",
                                    e);
                        }
                    }
                }
            }

            // Locks the new version for the caller before anything is recorded, so a lock held by
            // another caller aborts with LockException and nothing is queued.
            tryLock(newVersion, -1L, caller);

            UserId createdBy = caller.getUserId();

            // A caller whose principal id string is "0" is recorded as creator "98";
            // commitNewContentVersion applies the same substitution to the committer.
            if (createdBy != null
                    && "0".equals(createdBy.getPrincipalIdString())) {
                createdBy = new UserId("98");
            }

            // Previous version is the branch's latest version before this one, which builds the
            // chain removeVersion later walks; committed and approved start as -1.
            VersionInfo versionInfo = new VersionInfo(
                    newVersion,
                    branch,
                    getLatestVersion(branch),
                    newComponentsVersion,
                    newContentRefsVersion,
                    newFilesVersion,
                    -1L,
                    -1L,
                    createdBy,
                    null /* committedBy */,
                    null /* approvedBy */);

            vifs.put(new Integer(newVersion), versionInfo);
            diff.addVersionInfoDiff(newVersion, versionInfo, false);

            setMaxUsedVersionInternal(newVersion);

            // Moves the branch's latest pointer to the new version and queues an update of its
            // minorinfo row; the latest committed pointer is left as it was.
            updateLatestVersion(branch, newVersion);

            // Example: the first version of a new content, begun without a start version, leaves
            // exactly one entry in vifs and triggers createCallback to set the default security
            // parent.
            if (startVersion == -99
                    && vifs.size() == 1) {
                createCallback(caller);
            }

            // Only a change of mode is written: switching on stores the new version as the
            // unversioned version, switching off writes -99, which clears the component value.
            boolean oldUnversioned = isUnversioned();

            if (oldUnversioned != unversioned) {
                if (unversioned) {
                    setUnversioned(newVersion);
                } else {
                    setUnversioned(-99);
                }
            }

            if (callFlushAfterNewVersion) {
                store();
            }
        } finally {
            logger.exiting(CLASS, "beginNewContentVersion");
        }
    }

    public void updateComponentsVersion(int contentVersion) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "updateComponentsVersion", new Integer(
                    contentVersion));
        }

        try {
            // Gives the version its own components data. Example: version 20 begun from committed
            // version 10 has componentsVersion 10; after this call its row says 20 while refs and
            // files still point at 10. A version that already owns its components is left
            // unchanged, and an unknown version throws EJBException.
            VersionInfo versionInfo = getVersionInfo(contentVersion);

            if (versionInfo == null) {
                throw new EJBException("non-existing content version "
                        + new VersionedContentId(contentId, contentVersion));
            }

            if (versionInfo.getComponentsVersion() != contentVersion) {
                // VersionInfo objects are replaced, not modified: a new instance goes into the map
                // and is queued as an update of the same row.
                VersionInfo newVersionInfo = new VersionInfo(
                        contentVersion,
                        versionInfo.getCreatedOnBranch(),
                        versionInfo.getPreviousVersion(),
                        contentVersion,
                        versionInfo.getContentRefsVersion(),
                        versionInfo.getFilesVersion(),
                        versionInfo.getCommitted(),
                        versionInfo.getWorkflowApproved(),
                        versionInfo.getCreatedBy(),
                        versionInfo.getCommittedBy(),
                        versionInfo.getApprovedBy());

                getVersionInfosInternal().put(
                    new Integer(contentVersion),
                    newVersionInfo);

                this.diff.addVersionInfoDiff(contentVersion, newVersionInfo,
                    true);
            }
        } finally {
            logger.exiting(CLASS, "updateComponentsVersion");
        }
    }

    public void updateContentRefsVersion(int contentVersion) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "updateContentRefsVersion", new Integer(
                    contentVersion));
        }

        try {
            // Same as updateComponentsVersion, but for the content references data version.
            VersionInfo versionInfo = getVersionInfo(contentVersion);

            if (versionInfo == null) {
                throw new EJBException("non-existing content version "
                        + new VersionedContentId(contentId, contentVersion));
            }

            if (versionInfo.getContentRefsVersion() != contentVersion) {
                VersionInfo newVersionInfo = new VersionInfo(
                        contentVersion,
                        versionInfo.getCreatedOnBranch(),
                        versionInfo.getPreviousVersion(),
                        versionInfo.getComponentsVersion(),
                        contentVersion,
                        versionInfo.getFilesVersion(),
                        versionInfo.getCommitted(),
                        versionInfo.getWorkflowApproved(),
                        versionInfo.getCreatedBy(),
                        versionInfo.getCommittedBy(),
                        versionInfo.getApprovedBy());

                getVersionInfosInternal().put(
                    new Integer(contentVersion),
                    newVersionInfo);

                this.diff.addVersionInfoDiff(contentVersion, newVersionInfo,
                    true);
            }
        } finally {
            logger.exiting(CLASS, "updateContentRefsVersion");
        }
    }

    public void updateFilesVersion(int contentVersion) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "updateFilesVersion",
                    new Integer(contentVersion));
        }

        try {
            // Same as updateComponentsVersion, but for the files data version.
            VersionInfo versionInfo = getVersionInfo(contentVersion);

            if (versionInfo == null) {
                throw new EJBException("non-existing content version "
                        + new VersionedContentId(contentId, contentVersion));
            }

            if (versionInfo.getFilesVersion() != contentVersion) {
                VersionInfo newVersionInfo = new VersionInfo(
                        contentVersion,
                        versionInfo.getCreatedOnBranch(),
                        versionInfo.getPreviousVersion(),
                        versionInfo.getComponentsVersion(),
                        versionInfo.getContentRefsVersion(),
                        contentVersion,
                        versionInfo.getCommitted(),
                        versionInfo.getWorkflowApproved(),
                        versionInfo.getCreatedBy(),
                        versionInfo.getCommittedBy(),
                        versionInfo.getApprovedBy());

                getVersionInfosInternal().put(
                    new Integer(contentVersion),
                    newVersionInfo);

                this.diff.addVersionInfoDiff(contentVersion, newVersionInfo,
                    true);
            }
        } finally {
            logger.exiting(CLASS, "updateFilesVersion");
        }
    }

    public boolean isComponentsVersionReferred(int version) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isComponentsVersionReferred", new Integer(
                    version));
        }

        try {
            // True if at least one data version still names this components version, meaning the
            // data stored under that number is still shared; the meta data row is not checked.
            Map vifs = getVersionInfosInternal();

            if (vifs == null) {
                return false;
            }

            for (Iterator iterator = vifs.values().iterator(); iterator.hasNext();) {
                VersionInfo vi = (VersionInfo) iterator.next();

                if (vi.getComponentsVersion() == version) {
                    return true;
                }
            }

            return false;
        } finally {
            logger.exiting(CLASS, "isComponentsVersionReferred");
        }
    }

    public boolean isContentRefsVersionReferred(int version) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isContentRefsVersionReferred", new Integer(
                    version));
        }

        try {
            // Same check over the content references data version of every data version.
            Map vifs = getVersionInfosInternal();

            if (vifs == null) {
                return false;
            }

            for (Iterator iterator = vifs.values().iterator(); iterator.hasNext();) {
                VersionInfo vi = (VersionInfo) iterator.next();

                if (vi.getContentRefsVersion() == version) {
                    return true;
                }
            }

            return false;
        } finally {
            logger.exiting(CLASS, "isContentRefsVersionReferred");
        }
    }

    public boolean isFilesVersionReferred(int version) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isFilesVersionReferred", new Integer(
                    version));
        }

        try {
            // Same check over the files data version of every data version.
            Map vifs = getVersionInfosInternal();

            if (vifs == null) {
                return false;
            }

            for (Iterator iterator = vifs.values().iterator(); iterator.hasNext();) {
                VersionInfo vi = (VersionInfo) iterator.next();

                if (vi.getFilesVersion() == version) {
                    return true;
                }
            }

            return false;
        } finally {
            logger.exiting(CLASS, "isFilesVersionReferred");
        }
    }

    private ContentTransactionLog getContentChangesRecorder() throws EJBException {
        // Created on first use and dropped by storeRecordedEvents, so each store cycle records
        // into a fresh log.
        if (contentTransactionLog == null) {
            contentTransactionLog = new ContentTransactionLog(dataSource);
        }

        return contentTransactionLog;
    }

    public void commit(Caller caller)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException {
        // Committing without a version number is rejected in every case; commitNewContentVersion
        // commits a given version.
        throw new IllegalStateException(
                "ContentMetaData does not longer support commit.");
    }

    /**
     * Marks a version committed. A committed version may be committed again only when the content
     * is unversioned, which refreshes its commit time. The version must exist, and the caller gets
     * or keeps the lock until the unlock near the end.
     */
    public void commitNewContentVersion(int newVersion, Caller caller)
            throws FinderException, LockException,
            PermissionDeniedException, InvalidSessionKeyException {
        final String methodName = "commitNewContentVersion";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {
                    new Integer(newVersion),
                    caller });
        }

        try {
            UserId committedBy = caller.getUserId();

            // Same "0" to "98" substitution as in beginNewContentVersion, here for the committer.
            if (committedBy != null
                    && "0".equals(committedBy.getPrincipalIdString())) {
                committedBy = new UserId("98");
            }

            VersionedContentId newContentId = contentId.getOtherVersionId(newVersion);

            VersionInfo oldVersionInfo = getVersionInfo(newVersion);
            boolean wasCommitted = oldVersionInfo.getCommitted() != -1L;

            boolean isUnversioned = isUnversioned();

            if (wasCommitted && !isUnversioned) {
                throw new EJBException(
                        "Can't commit a committed version: " + newContentId);
            }

            // The caller takes the lock itself when it does not hold one on this version yet; lock
            // throws AlreadyLockedException if another caller holds a live lock.
            if (!isLocked(newVersion, caller)) {
                lock(newVersion, -1L, caller);
            }

            // For unversioned content each commit makes this version the unversioned version.
            if (isUnversioned) {
                setUnversioned(newVersion);
            }

            // Moves the latest committed pointer of every branch where this version is latest or
            // was created; throws EJBException if no branch matches.
            updateLatestCommittedVersion(newVersion);

            boolean resendDefaultStageEvent = false;
            long approvedTime = oldVersionInfo.getWorkflowApproved();
            UserId approvedBy = oldVersionInfo.getApprovedBy();

            // Example: on unversioned content, re-committing version 40 while the default stage
            // tag points at 40 resends a TagEvent for tag 1 and records view 1 again below.
            if (wasCommitted && getDefaultStageVersion() == newVersion) {
                resendDefaultStageEvent = true;
            }

            long commitTime = currentTimeMillisForStorage();

            // Approval time and approver carry over from the old row; only commit time and
            // committer change.
            VersionInfo newVersionInfo = new VersionInfo(
                    newVersion,
                    oldVersionInfo.getCreatedOnBranch(),
                    oldVersionInfo.getPreviousVersion(),
                    oldVersionInfo.getComponentsVersion(),
                    oldVersionInfo.getContentRefsVersion(),
                    oldVersionInfo.getFilesVersion(),
                    commitTime,
                    approvedTime,
                    oldVersionInfo.getCreatedBy(),
                    committedBy,
                    approvedBy);

            getVersionInfosInternal().put(new Integer(newVersion),
                    newVersionInfo);

            diff.addVersionInfoDiff(newVersion, newVersionInfo, true);

            // The meta data row is stamped only on the first commit of a version, and creation
            // data are recorded the first time the meta data row becomes committed.
            if (!wasCommitted) {
                updateMetadataVersionInfoCommitTime(commitTime, committedBy);
            }

            unlock(); // add unlock & commit diff
            // Events are sent within the call, but a send failure only logs a warning and the
            // commit stands.
            try {
                if (resendDefaultStageEvent) {
                    postEvent(new TagEvent(newContentId,
                            1,
                            newVersion));
                }

                postEvent(new CommitEvent(newContentId, newVersionInfo, caller));
            } catch (EventException cme) {
                logger.logp(Level.WARNING, CLASS,
                        "commitNewContentVersion", "Failed to send commit event!", cme);
            }

            ContentTransactionLog recorder = getContentChangesRecorder();

            StdRealContentId rid = new StdRealContentId(
                    contentId.getMajor(),
                    contentId.getMinor(),
                    newVersion);

            // The committed version is recorded as added to views -1 and 0, and to view 1 as well
            // when it is the default stage version again.
            recorder.recordVersionAddedToView(-1, rid);
            recorder.recordVersionAddedToView(0, rid);

            if (resendDefaultStageEvent) {
                recorder.recordVersionAddedToView(1, rid);
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Updates the latest version for a given branch.
     */
    private void updateLatestVersion(int branch, int version) {
        // Example: a branch with latest 50, latest committed 30 and branch point 20; passing -99
        // sets latest to 30, or to 20 if nothing is committed. An unknown branch throws
        // EJBException, and an unchanged pointer queues nothing.
        Integer branchKey = new Integer(branch);
        Map bifs = getBranchInfosInternal();
        BranchInfo branchInfo = (BranchInfo) bifs.get(branchKey);

        if (branchInfo == null) {
            throw new EJBException("Accessing non-existing branch " + branch
                    + " on " + contentId.getContentId());
        }

        if (version == -99) {
            version = branchInfo.getLatestCommittedVersion();

            if (version == -99) {
                version = branchInfo.getVersion();
            }
        }

        if (version == branchInfo.getLatestVersion()) {
            return;
        }

        // BranchInfo is replaced, not changed, and the minorinfo row of that branch is queued for
        // update.
        BranchInfo newBranchInfo = new BranchInfo(
                branchInfo.getTagId(),
                branchInfo.getTagName(),
                branchInfo.getVersion(),
                version,
                branchInfo.getLatestCommittedVersion());

        bifs.put(branchKey, newBranchInfo);

        diff.addMinorInfoDiff(newBranchInfo.getTagId(), newBranchInfo, true);
    }

    /**
     * Updates the latest committed version for a given branch.
     */
    private void updateLatestCommittedVersion(int branch, int version) {
        // Unlike updateLatestVersion, -99 is stored as given, meaning no committed version on the
        // branch. An unknown branch throws EJBException, and an unchanged value queues nothing.
        Integer branchKey = new Integer(branch);
        Map bifs = getBranchInfosInternal();
        BranchInfo branchInfo = (BranchInfo) bifs.get(branchKey);

        if (branchInfo == null) {
            throw new EJBException("Accessing non-existing branch " + branch
                    + " on " + contentId.getContentId());
        }

        if (version == branchInfo.getLatestCommittedVersion()) {
            return;
        }

        BranchInfo newBranchInfo = new BranchInfo(
                branchInfo.getTagId(),
                branchInfo.getTagName(),
                branchInfo.getVersion(),
                branchInfo.getLatestVersion(),
                version);

        bifs.put(branchKey, newBranchInfo);

        diff.addMinorInfoDiff(newBranchInfo.getTagId(), newBranchInfo, true);
    }

    /**
     * Updates the latest committed version for the branches having the version
     * as latest version or being the branch it was created on.
     */
    private void updateLatestCommittedVersion(int committedVersion) {
        // Example: version 30 was created on branch 0 while branch 5 also has 30 as its latest
        // version; both branches get latest committed 30. A version without a row uses branch -1,
        // which matches only if a branch has that id.
        VersionInfo versionInfo = getVersionInfo(committedVersion);
        int createdOnBranch = versionInfo != null ? versionInfo
                .getCreatedOnBranch()
                : -1;

        // Matching branches are collected first and updated afterwards, so the loop never changes
        // the map it iterates.
        ArrayList branchInfoList = new ArrayList();

        Iterator tags = getBranchInfosInternal().values().iterator();

        while (tags.hasNext()) {
            BranchInfo branchInfo = (BranchInfo) tags.next();

            if ((branchInfo.getLatestVersion() == committedVersion)
                    || (branchInfo.getTagId() == createdOnBranch)) {
                branchInfoList.add(branchInfo);
            }
        }

        if (branchInfoList.size() > 0) {
            for (int i = 0; i < branchInfoList.size(); i++) {
                BranchInfo branchInfo = (BranchInfo) branchInfoList.get(i);
                updateLatestCommittedVersion(branchInfo.getTagId(),
                        committedVersion);
            }
        } else {
            throw new EJBException("Committing on non-existing branch for "
                    + new VersionedContentId(contentId, committedVersion));
        }
    }

    /**
     * Creates, updates or removes a tag or branch. If version is -99 the
     * tag is removed.
     */
    public void setTag(
            int tagId,
            int version,
            boolean branch,
            boolean allowUpdate) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setTag", new Object[] {
                    new Integer(tagId),
                    new Integer(version),
                    new Boolean(branch),
                    new Boolean(allowUpdate) });
        }

        try {
            // Tag ids 0 and 1 map to the HEAD and default stage keys. Tags are searched first,
            // then branches, so oldTagInfo holds the existing entry of either kind.
            Integer key;

            switch (tagId) {
                case 0:
                    key = BranchInfo.HEAD_ID_INT;
                    break;

                case 1:
                    key = TagInfo.DEFAULT_STAGE_ID_INT;
                    break;

                default:
                    key = new Integer(tagId);
            }

            TagInfo oldTagInfo = (TagInfo) getTagInfosInternal().get(key);

            if (oldTagInfo == null) {
                oldTagInfo = (TagInfo) getBranchInfosInternal().get(key);
            }

            if (version == -99) {
                // remove tag
                if (oldTagInfo != null) {
                    // HEAD is never removed. Removing a branch queues deletion of its minorinfo
                    // and taginfo rows; a plain tag loses only its taginfo row. An id that is not
                    // present is ignored and sends no event.
                    if (tagId == 0) {
                        throw new EJBException(
                                "Trying to remove HEAD branch for "
                                        + contentId.getContentId());
                    } else if (oldTagInfo instanceof BranchInfo) {
                        getBranchInfosInternal().remove(key);

                        diff.addMinorInfoDiff(tagId, null, true);
                    } else {
                        getTagInfosInternal().remove(key);
                    }

                    diff.addTagInfoDiff(tagId, null, true);
                }
            } else {
                // An existing id of the other kind is refused, even when allowUpdate is true.
                if (oldTagInfo != null
                        && oldTagInfo instanceof BranchInfo != branch) {
                    throw new EJBException("Can't create "
                            + (branch ? "branch" : "tag") + " with id " + tagId
                            + " since a " + (branch ? "tag" : "branch")
                            + " with that id already exists for "
                            + contentId.getContentId());
                }

                if (oldTagInfo != null && !allowUpdate) {
                    throw new EJBException("Tag with id " + tagId
                            + " already exists for content "
                            + contentId.getContentId());
                }

                // check contentVersion
                VersionInfo versionInfo = getVersionInfo(version, 0);

                // Symbolic versions are resolved on branch 0 only to check that they exist; a tag
                // keeps the version as passed, so it can hold a symbolic version that
                // translateSymbolicVersion resolves later, while a new branch takes the real
                // version below.
                if (versionInfo == null) {
                    throw new EJBException("No such version " + version
                            + " for " + contentId.getContentId());
                }

                TagInfo newTagInfo = null;

                // The default stage tag comes from TagInfo's factory, an updated tag keeps its
                // name, and a new tag's name is read through tagIdUtil; an unknown tag id fails
                // with EJBException.
                if (tagId == 1) {
                    newTagInfo = TagInfo.createDefaultStageTag(version);
                } else if (oldTagInfo != null) {
                    newTagInfo = new TagInfo(tagId, oldTagInfo.getTagName(),
                            version);
                } else {
                    // get name for new tag
                    try {
                        String tagName = tagIdUtil.getName(
                                dataSource.getConnection(), tagId, true);

                        if (tagName == null) {
                            throw new EJBException("No such tag: " + tagId);
                        }

                        newTagInfo = new TagInfo(tagId, tagName, version);
                    } catch (SQLException e) {
                        throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
                    }
                }

                if (oldTagInfo == null) {
                    if (branch) {
                        // new branch point at the real version
                        version = versionInfo.getVersion();

                        // Example: new branch 7 on uncommitted version 40 becomes BranchInfo(7,
                        // name, 40, 40, -99), queued as a minorinfo insert plus a taginfo insert;
                        // on a committed version 40 the last value would be 40 as well.
                        BranchInfo bi = new BranchInfo(tagId,
                                newTagInfo.getTagName(), version, version,
                                versionInfo.isCommitted() ? version
                                        : -99);

                        newTagInfo = bi;

                        diff.addMinorInfoDiff(tagId, bi, false);
                    }

                    diff.addTagInfoDiff(tagId, newTagInfo, false);
                } else {
                    // A branch point is fixed once created. Re-setting a tag to its current
                    // version returns early and sends no event.
                    if (oldTagInfo instanceof BranchInfo) {
                        throw new EJBException(
                                "Can't update a branch point");
                    }

                    if (version == oldTagInfo.getVersion()) {
                        return;
                    }

                    diff.addTagInfoDiff(tagId, newTagInfo, true);
                }

                if (branch) {
                    getBranchInfosInternal().put(key, newTagInfo);
                } else {
                    getTagInfosInternal().put(key, newTagInfo);
                }
            }

            try {
                // TagEvent carries the new version id (-99 when removed) and the previous version
                // (-99 when new). For the default stage tag, id 1, the version is also recorded as
                // added to or removed from view 1. Send failures are only logged.
                int beforeVersion = -99;

                if (oldTagInfo != null) {
                    beforeVersion = oldTagInfo.getVersion();
                }

                if (version != -99
                        || beforeVersion != -99) {
                    postEvent(new TagEvent(contentId.getOtherVersionId(version),
                            tagId,
                            beforeVersion));

                    if (tagId == 1) {
                        ContentTransactionLog recorder = getContentChangesRecorder();

                        if (version != -99) {
                            recorder.recordVersionAddedToView(
                                    1,
                                    new StdRealContentId(contentId.getMajor(),
                                            contentId.getMinor(), version));
                        } else {
                            recorder.recordVersionRemovedFromView(
                                    1,
                                    new StdRealContentId(contentId.getMajor(),
                                            contentId.getMinor(), beforeVersion));
                        }
                    }
                }
            } catch (EventException cme) {
                logger.logp(Level.WARNING, CLASS, "updateTags",
                        "Failed to send content event!", cme);
            }
        } finally {
            logger.exiting(CLASS, "setTag");
        }
    }

    public void removeVersion(int version, Caller caller) throws LockException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeVersion", new Object[] {
                    new Integer(version), caller });
        }

        try {
            // Symbolic versions are resolved first; the meta data version and unresolvable ones
            // are refused, and the caller must hold the lock on the real version before anything
            // changes.
            VersionInfo versionInfo = getVersionInfo(version);

            if (versionInfo == null) {
                throw new EJBException("removing non-existing version "
                        + version + " for " + contentId.getContentId());
            }

            // resolve symbolic versions to the real version
            version = versionInfo.getVersion();

            if (version < 0) {
                throw new EJBException("can not remove version " + version);
            }

            // assertion
            assertLocked(version, caller);

            // remove from all tags
            Map tifs = getTagInfosInternal();
            Map bifs = getBranchInfosInternal();
            // Iterates a copy of all tags and branches, because setTag removes entries from these
            // maps inside the loop.
            HashSet setToIterateOver = new HashSet(tifs.values());

            setToIterateOver.addAll(bifs.values());

            for (Iterator tags = setToIterateOver.iterator(); tags.hasNext();) {
                TagInfo tag = (TagInfo) tags.next();

                // Every tag and branch point on the removed version is dropped; HEAD as loaded
                // from the database has branch point -99, so a real version never matches it here.
                if (tag.getVersion() == version) {
                    setTag(tag.getTagId(), -99,
                            tag instanceof BranchInfo, true);
                }
            }

            // fix latest version and latest committed pointers for branches;
            // sorted succesively as needed
            VersionInfo[] sortedVersionInfos = null;

            // Iterates a snapshot again, since updateLatestVersion and
            // updateLatestCommittedVersion replace entries in the branch map.
            for (Iterator tags = new HashSet(bifs.values()).iterator(); tags.hasNext();) {
                BranchInfo branchInfo = (BranchInfo) tags.next();
                int branchId = branchInfo.getTagId();

                // The new latest committed version is the nearest committed ancestor along the
                // previousVersion chain; if the chain ends first, the newest committed version
                // created on this branch, other than the removed one, is used, and -99 if none.
                // Example: 50 -> 40 uncommitted -> 30 committed; removing 50 makes 30 latest
                // committed.
                if (branchInfo.getLatestCommittedVersion() == version) {
                    int latestCommitted = -99;

                    VersionInfo previousVersionInfo = getVersionInfo(versionInfo.getPreviousVersion());

                    while (previousVersionInfo != null
                            && !previousVersionInfo.isCommitted()) {
                        previousVersionInfo = getVersionInfo(previousVersionInfo.getPreviousVersion());
                    }

                    if (previousVersionInfo == null) {
                        if (sortedVersionInfos == null) {
                            // The sorted array is built at most once and shared by both fallbacks
                            // and the creation data step below.
                            sortedVersionInfos = getVersionInfos(false);
                        }

                        for (int i = sortedVersionInfos.length - 1; i >= 0; i--) {
                            VersionInfo svii = sortedVersionInfos[i];

                            if (svii.getVersion() != version
                                    && svii.isCommitted()
                                    && svii.getCreatedOnBranch() == branchId) {
                                latestCommitted = svii.getVersion();

                                break;
                            }
                        }
                    } else {
                        latestCommitted = previousVersionInfo.getVersion();
                    }

                    updateLatestCommittedVersion(branchId, latestCommitted);
                }

                // The latest pointer moves to the direct previous version, committed or not, with
                // the same newest-on-branch fallback. Example: removing 50 with previous 40 makes
                // 40 latest even though 40 is uncommitted.
                if (branchInfo.getLatestVersion() == version) {
                    int latest = -99;

                    VersionInfo previousVersionInfo = getVersionInfo(versionInfo.getPreviousVersion());

                    if (previousVersionInfo == null) {
                        if (sortedVersionInfos == null) {
                            sortedVersionInfos = getVersionInfos(false);
                        }

                        for (int i = sortedVersionInfos.length - 1; i >= 0; i--) {
                            VersionInfo svii = sortedVersionInfos[i];

                            if (svii.getVersion() != version
                                    && svii.getCreatedOnBranch() == branchId) {
                                latest = svii.getVersion();

                                break;
                            }
                        }
                    } else {
                        latest = previousVersionInfo.getVersion();
                    }

                    updateLatestVersion(branchId, latest);
                }
            }

            // set missing creation data from the first committed version
            if (getComponent("dorvavia.ContentMetaData", "created") == null) {
                // Runs while the version is still in vifs, so if it is the first committed version
                // its commit time and committer still become the content's creation data.
                if (sortedVersionInfos == null) {
                    sortedVersionInfos = getVersionInfos(false);
                }

                for (int i = 0; i < sortedVersionInfos.length; i++) {
                    VersionInfo vi = sortedVersionInfos[i];

                    if (vi.isCommitted()) {
                        setContentCreationData(vi.getCommitted(), vi.getCommittedBy());
                        break;
                    }
                }

            }

            Map vifs = getVersionInfosInternal();

            // The row deletion is queued and vifs shrinks at once, so the size check below sees
            // the removal.
            vifs.remove(new Integer(version));
            diff.addVersionInfoDiff(version, null, true);

            if (vifs.size() > 0) {
                // if the last version is removed the content is to be
                // deleted and the lock is removed with it
                unlock();
            }

            // Recorded with the real version number, not the symbolic one the caller may have
            // passed.
            getContentChangesRecorder().recordVersionRemoved(
                    new StdRealContentId(contentId.getMajor(), contentId
                            .getMinor(), version));
        } finally {
            logger.exiting(CLASS, "removeVersion");
        }
    }

    public void lock(
            int version,
            long expireTimeoutMillis,
            Caller caller)
            throws LockException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "lock", new Object[] {
                    new Integer(version),
                    new Long(expireTimeoutMillis),
                    caller });
        }

        try {
            // Public entry for locking; tryLock holds all the rules.
            tryLock(version, expireTimeoutMillis, caller);
        } finally {
            logger.exiting(CLASS, "lock");
        }
    }

    private void tryLock(
            int versionToLock,
            long expireTimeoutMillis,
            Caller caller)
            throws LockException {
        // Only real versions and the meta data version can be locked, and the caller must carry a
        // user id.
        if (versionToLock < 0
                && versionToLock != VersionedContentId.META_DATA_VERSION) {
            throw new LockException("bad version " + versionToLock);
        }

        if (caller == null || caller.getUserId() == null) {
            throw new LockException("unknown caller " + caller);
        }

        long currentTime = System.currentTimeMillis();

        VersionedContentId vid = new VersionedContentId(contentId,
                versionToLock);
        // Example: at time 1234 ms with no explicit timeout and lockTimeout 60000, timeout is
        // 61234 and the stored value becomes 62000.
        long timeout = currentTime
                + (expireTimeoutMillis > 0 ? expireTimeoutMillis : lockTimeout);

        // calculate timeout in ms for storage that is rounded up to whole
        // seconds
        long timeoutForStorage = 1000 * ((timeout + 999) / 1000);
        LockInfo candidate = new LockInfo(caller, vid, timeoutForStorage);
        LockInfo currentLock = getLockInfoInternal();

        if (currentLock != null) {
            Caller locker = currentLock.getLocker();
            int lockVersion = currentLock.getLockedVersion();

            // An expired lock is removed whatever its owner. A live lock blocks unless it is this
            // caller's lock on the same version, or this caller's meta data lock, which may move
            // to any version; otherwise AlreadyLockedException carries the current lock.
            if (currentTime > currentLock.getLockTimeoutTime()) {
                unlock();

                logger.logp(Level.INFO, CLASS, "tryLock",
                        "Removed timed out lock on content "
                                + contentId.getContentId() + ", was locked by "
                                + locker);
            } else if (!currentLock.isLockedBy(versionToLock, caller)) {
                // a meta data lock held by the same caller may be taken over
                if (lockVersion != VersionedContentId.META_DATA_VERSION
                        || !currentLock.isLockedBy(caller)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS, "tryLock",
                                "While trying to lock version " + versionToLock
                                        + " for " + caller + ": "
                                        + contentId.getContentId()
                                        + " already has version " + lockVersion
                                        + " locked by " + locker);
                    }

                    throw new AlreadyLockedException(contentId.getContentId()
                            + " is already locked by another user.",
                            currentLock);
                }
            }
        }

        // Queues the candidate, except an unversioned lock on unversioned content, which has no
        // row. The second argument is true when an existing stored lock row is replaced rather
        // than created.
        diff.addLockInfoDiff(candidate.isUnversionedLock() && isUnversioned()
                ? null
                : candidate,
                currentLock != null
                        && (!currentLock.isUnversionedLock() || !isUnversioned()));

        // The in-memory lock changes even when nothing is queued for the database.
        setLockInfoInternal(candidate);
    }

    public void unlock() {
        logger.entering(CLASS, "unlock");

        try {
            // On unversioned content an unversioned lock stays as it is. Any other lock has its
            // row queued for deletion and becomes an unversioned lock on unversioned content, or
            // null otherwise.
            LockInfo currentLock = getLockInfoInternal();

            if (currentLock != null) {
                boolean unversioned = isUnversioned();

                if (!unversioned || !currentLock.isUnversionedLock()) {
                    diff.addLockInfoDiff(null, true);

                    if (unversioned) {
                        setLockInfoInternal(LockInfo.createUnversionedLock(contentId));
                    } else {
                        setLockInfoInternal(null);
                    }
                }
            }
        } finally {
            logger.exiting(CLASS, "unlock");
        }
    }

    public LockInfo getLockInfo() {
        logger.entering(CLASS, "getLockInfo");

        try {
            return getLockInfoInternal();
        } finally {
            logger.exiting(CLASS, "getLockInfo");
        }
    }

    public boolean isLocked(Caller caller) {
        logger.entering(CLASS, "isLocked", caller);

        try {
            // Checks the owner only, whatever version is locked; compare isLocked(int, Caller) for
            // a version check.
            return LockInfo.isLockedBy(getLockInfoInternal(), caller);
        } finally {
            logger.exiting(CLASS, "isLocked");
        }
    }

    public void assertLocked(Caller caller) throws LockException {
        logger.entering(CLASS, "assertLocked", caller);

        try {
            // Details about the current holder and expiry go to the FINE log; the
            // NotLockedException carries the current lock, which may be null.
            if (!isLocked(caller)) {
                String msg = "Content " + contentId.getContentId()
                        + " is not locked by caller " + caller;
                LockInfo currentLock = getLockInfoInternal();

                if (currentLock != null) {
                    msg += "; caller " + currentLock.getLocker() + " has "
                            + " lock";

                    if (currentLock.hasExpired()) {
                        msg += " (expired)";
                    }
                }

                logger.logp(Level.FINE, CLASS, "assertLocked", msg);

                throw new NotLockedException(contentId.getContentId()
                        + " is locked by another user.", currentLock,
                        contentId.getContentId());
            }
        } finally {
            logger.exiting(CLASS, "assertLocked");
        }
    }

    public boolean isLocked(int versionLocked, Caller caller) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isLocked", new Object[] {
                    new Integer(versionLocked),
                    caller });
        }

        try {
            // The meta data and undefined versions ask for any lock of the caller; other versions
            // must match the locked version.
            if (versionLocked == VersionedContentId.META_DATA_VERSION
                    || versionLocked == VersionedContentId.UNDEFINED_VERSION) {
                return isLocked(caller);
            }

            return LockInfo.isLockedBy(getLockInfoInternal(), versionLocked,
                    caller);
        } finally {
            logger.exiting(CLASS, "isLocked");
        }
    }

    public void assertLocked(int versionLocked, Caller caller)
            throws LockException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "assertLocked", new Object[] {
                    new Integer(versionLocked),
                    caller });
        }

        try {
            // Same as assertLocked(Caller), with the requested version in the message and in the
            // exception.
            if (!isLocked(versionLocked, caller)) {
                VersionedContentId vcid = new VersionedContentId(contentId,
                        versionLocked);
                String msg = "Content " + vcid + " is not locked by "
                        + caller;
                LockInfo currentLock = getLockInfoInternal();

                if (currentLock != null) {
                    msg += "; caller " + currentLock.getLocker()
                            + " has version " + currentLock.getLockedVersion()
                            + " locked";

                    if (currentLock.hasExpired()) {
                        msg += " (expired)";
                    }
                }

                logger.logp(Level.FINE, CLASS, "assertLocked", msg);

                throw new NotLockedException(contentId.getContentId()
                        + " is locked by another user.", currentLock,
                        vcid);
            }
        } finally {
            logger.exiting(CLASS, "assertLocked");
        }
    }

    private void setUnversioned(int version) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setUnversioned", new Integer(version));
        }

        try {
            // -99 writes a null value for the unversioned component; any other number is stored as
            // its decimal string.
            String value = null;

            if (version != -99) {
                value = String.valueOf(version);
            }

            setComponent("dorvavia.ContentMetaData", "unversioned", value);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "setUnversioned");
        }
    }

    public int translateSymbolicVersion(
            int symbolicVersion,
            int branch) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "translateSymbolicVersion",
                    new Object[] { new Integer(
                            symbolicVersion),
                            new Integer(branch) });
        }

        try {
            // Non-negative input is not symbolic and throws IllegalArgumentException. The result
            // is a real version, the meta data version itself, or -99 when nothing matches.
            if (symbolicVersion >= 0) {
                throw new IllegalArgumentException("Not a symbolic version: "
                        + symbolicVersion);
            }

            int version = -99;

            // A tag version resolves to the tag's version; for a branch id it resolves to the
            // branch's latest committed version, or to its latest version when nothing on it is
            // committed.
            if (TagContentId.isTagVersion(symbolicVersion)) {
                TagContentId tagContentId = new TagContentId(
                        new VersionedContentId(contentId, symbolicVersion));
                Integer key = new Integer(tagContentId.getTagId());

                TagInfo tagInfo = (TagInfo) getTagInfosInternal().get(key);

                if (tagInfo != null) {
                    version = tagInfo.getVersion();
                } else {
                    BranchInfo branchInfo = (BranchInfo) getBranchInfosInternal().get(
                            key);

                    if (branchInfo != null) {
                        version = branchInfo.getLatestCommittedVersion();

                        if (version == -99) {
                            version = branchInfo.getLatestVersion();
                        }
                    }
                }

                // A tag can hold a symbolic version, since setTag stores tags as passed, so such a
                // result is resolved again on the same branch.
                if (version < 0 && version != -99) {
                    // the tag points at another symbolic version
                    version = translateSymbolicVersion(version, branch);
                }
            } else {
                // LATEST and LATEST_COMMITTED use the given branch, UNVERSIONED_VERSION reads the
                // unversioned component, and any other symbol stays -99.
                switch (symbolicVersion) {
                    case VersionedContentId.LATEST_COMMITTED:
                        version = getLatestCommittedVersion(branch);
                        break;

                    case VersionedContentId.LATEST:
                        version = getLatestVersion(branch);
                        break;

                    case VersionedContentId.UNVERSIONED_VERSION:
                        String unversionedStr = getComponent("dorvavia.ContentMetaData",
                                "unversioned");

                        if (unversionedStr != null) {
                            version = Integer.parseInt(unversionedStr);
                        }
                        break;

                    case VersionedContentId.META_DATA_VERSION:
                        version = symbolicVersion;
                        break;

                    default:
                        break;
                }
            }

            return version;
        } finally {
            logger.exiting(CLASS, "translateSymbolicVersion");
        }
    }

    public ExternalContentId getExternalId(Caller caller) throws PermissionDeniedException,
            InvalidSessionKeyException {
        logger.entering(CLASS, "getExternalId", caller);

        try {
            // The stored string is wrapped with this content's major and minor; null when no
            // external id is set.
            if (getExternalIdInternal() == null) {
                return null;
            } else {
                return new ExternalContentId(contentId.getMajor(),
                        contentId.getMinor(), getExternalIdInternal());
            }
        } finally {
            logger.exiting(CLASS, "getExternalId");
        }
    }

    /**
     * Sets the external id once. The lock is only checked when a caller is
     * given.
     * @param externalIdStr An external id string
     */
    public void setExternalId(String externalIdStr, Caller caller)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException {
        final String methodName = "setExternalId";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {
                    externalIdStr,
                    caller });
        }

        try {
            // The external id can be set once: an equal value is accepted silently, a different
            // one is refused with PermissionDeniedException, and null never clears an existing
            // value.
            String currentExternalIdStr = getExternalIdInternal();

            if (currentExternalIdStr != null) {
                if (currentExternalIdStr.equals(externalIdStr)) {
                    return;
                }

                throw new PermissionDeniedException(
                        "Trying to change ExternalId from "
                                + currentExternalIdStr + " to "
                                + externalIdStr);
            }

            if (externalIdStr == null) {
                return;
            }

            // The length limit applies to the encoded string that is stored, not to the raw input.
            String encodedExternalId = JDBCUtil.encodeString(externalIdStr);

            if (encodedExternalId.length() > EXTERNALID_MAXLEN) {
                throw new PermissionDeniedException(
                        "External ID string too long: " + externalIdStr);
            }

            // Without a caller no lock is checked.
            if (caller != null) {
                assertLocked(caller);
            }

            logger.logp(Level.FINEST, CLASS, methodName,
                    "Setting externalId=" + externalIdStr + " for "
                            + contentId.getContentId());

            Connection connection = null;

            try {
                connection = dataSource.getConnection();

                Object[] values = {
                        contentId.getMajor(),
                        contentId.getMinor(),
                        encodedExternalId };

                // Any SQLException from the insert is reported as a conflict with an existing
                // external id; only a failure to get a connection takes the generic conversion
                // below.
                try {
                    JDBCUtil.executeUpdate(connection,
                            "INSERT INTO externalids"
                                    + " (major,minor,externalid) VALUES (?,?,?)",
                                    values, Level.FINE, logger, CLASS, methodName);
                } catch (SQLException e) {
                    logger.logp(Level.WARNING, CLASS, methodName,
                            "Failed inserting an externalId", e);

                    throw new PermissionDeniedConflictException("ExternalId "
                            + externalIdStr + " already exists");
                }
            } catch (SQLException e) {
                throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(connection);
            }

            // The cache is updated only after the row was inserted.
            setExternalIdInternal(externalIdStr);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Shortcut security api method. If the content has no explicit security
     * parent id set, the root department is returned by default.
     * @return ContentId or null for the root department itself
     */
    public ContentId getSecurityParentId() {
        logger.entering(CLASS, "getSecurityParentId");

        // Example: for the root department itself the result is null; for other content without a
        // stored reference it is rootDepartmentId.
        ContentId securityParentId = null;

        try {
            if (!contentId.equalsIgnoreVersion(rootDepartmentId)) {
                securityParentId = getContentReference("dorvavia.ContentMetaData",
                        "securityParentId");

                if (securityParentId == null) {
                    securityParentId = rootDepartmentId;
                }
            }

            return securityParentId;
        } finally {
            logger.exiting(CLASS, "getSecurityParentId", securityParentId);
        }
    }

    /**
     * Sets the security parent id. Setting to null resets it to the root
     * department.
     * @param securityParentId Parent ContentId, may be null
     */
    public void setSecurityParentId(ContentId securityParentId, Caller caller)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException {
        setSecurityParentIdInternal(securityParentId, false, caller);
    }

    /**
     * @see #setSecurityParentId(ContentId, Caller)
     * @param defaultValueOnly whether the security parent is only a default value
     */
    private void setSecurityParentIdInternal(ContentId securityParentId,
            boolean defaultValueOnly, Caller caller) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setSecurityParentId", new Object[] {
                    securityParentId,
                    new Boolean(defaultValueOnly),
                    caller });
        }

        try {
            // Lock held, not the content itself and not the root department: all checked before
            // anything is written.
            assertLocked(caller);

            if (contentId.equalsIgnoreVersion(securityParentId)) {
                throw new PermissionDeniedException(
                        "Can't set security parent to content's own ContentId");
            }

            if (contentId.equalsIgnoreVersion(rootDepartmentId)) {
                throw new PermissionDeniedException(
                        "Can't set security parent on root department");
            }

            // A null result becomes the root department, which is then stored explicitly rather
            // than left empty.
            securityParentId = cleanUpRefValue(securityParentId);

            if (securityParentId != null) {
                securityParentId = new ContentId(securityParentId);
            } else {
                securityParentId = rootDepartmentId;
            }

            // The update event is flagged only when setContentReference reports a change.
            if (setContentReference("dorvavia.ContentMetaData",
                    "securityParentId", securityParentId)) {
                setSendMetaDataUpdateEventIfCommitted();
            }

            // The marker is "true" only for a default set by createCallback; an explicit set
            // clears it to null.
            setComponent("dorvavia.ContentMetaData",
                    "securityParentIdIsOnlyDefault", defaultValueOnly ? String.valueOf(defaultValueOnly):null);

        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "setSecurityParentId");
        }
    }

    /**
     * Creates a content specific AclId if not already created.
     * @return new ACL id
     */
    public AclId createAcl(Caller caller) throws PermissionDeniedException,
            InvalidSessionKeyException, LockException {
        logger.entering(CLASS, "createAcl", caller);

        try {
            // Returns the existing ACL id if the content has one; otherwise creates an ACL bean
            // with the caller's user id through the AclLocal home, stores its id in the aclId
            // component and caches the bean.
            assertLocked(caller);

            AclLocal currAcl = getAclInternal();

            if (currAcl == null) {
                Context context = new InitialContext();
                Object obj = context.lookup("java:comp/env/ejb/AclLocal");
                AclLocalHome aclHome = (AclLocalHome) PortableRemoteObject
                        .narrow(obj, AclLocalHome.class);

                AclLocal newAcl = aclHome.create(caller.getUserId());
                AclId aclId = (AclId) newAcl.getPrimaryKey();

                // setAclId asserts the lock again and flags the update event when the meta data
                // row is committed.
                setAclId(aclId, caller);
                setAclInternal(newAcl);

                return aclId;
            } else {
                return (AclId) currAcl.getPrimaryKey();
            }
        } catch (FinderException e) {
            throw new EJBException(e);
        } catch (NamingException e) {
            throw new EJBException(e);
        } catch (CreateException e) {
            throw new EJBException(e);
        } catch (RemoteException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "createAcl");
        }
    }

    /**
     * Remove the content specific acl if there is one.
     */
    public void removeAcl(Caller caller) throws PermissionDeniedException,
            InvalidSessionKeyException, LockException {
        logger.entering(CLASS, "removeAcl", caller);

        try {
            assertLocked(caller);

            // Only the aclId component and the cache are cleared; the ACL entity itself is not
            // removed here.
            AclLocal acl = getAclInternal();

            if (acl != null) {
                setAclId(null, caller);
                setAclInternal(null);
            }
        } catch (FinderException e) {
            throw new EJBException(e);
        } catch (RemoteException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "removeAcl");
        }
    }

    /**
     * @return the content specific acl id or null if not found
     */
    public AclId getAclId() {
        logger.entering(CLASS, "getAclId");

        AclId aclId = null;

        try {
            // The aclId component lives in group dorvavia.Content, not dorvavia.ContentMetaData; a
            // non-numeric value is logged as SEVERE and thrown as EJBException.
            String aclIdStr = getComponent("dorvavia.Content", "aclId");

            if (aclIdStr != null) {
                try {
                    int aclIdInt = Integer.parseInt(aclIdStr);

                    aclId = new AclId(aclIdInt);
                } catch (NumberFormatException e) {
                    String msg = "invalid ACL id for content " + contentId;

                    logger.logp(Level.SEVERE, CLASS, "getAclId", msg);

                    throw new EJBException(e);
                }
            }

            return aclId;
        } finally {
            logger.exiting(CLASS, "getAclId", aclId);
        }
    }

    /**
     * Sets the detailed content acl, this method does not remove any existing
     * acl.
     * @param aclId the new content acl or null
     */
    public void setAclId(
            AclId aclId,
            Caller caller) throws LockException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setAclId", new Object[] { aclId, caller });
        }

        try {
            assertLocked(caller);

            // null writes a null component value; no ACL entity is created or touched here.
            String aclIdString = null;

            if (aclId != null) {
                aclIdString = Integer.toString(aclId.getAclIdInt());
            }

            setComponent("dorvavia.Content", "aclId", aclIdString);

            setSendMetaDataUpdateEventIfCommitted();
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "setAclId");
        }
    }

    /**
     * @return Id of explicitly set workflow, null if default workflow handler
     *         used
     */
    public VersionedContentId getWorkflowId() {
        logger.entering(CLASS, "getWorkflowId");

        // Major 0 content never reads a workflow reference. A null result is not cached, so
        // content without one reads the reference on each call.
        try {
            if (workflowId == null && contentId.getMajor() != 0) {
                workflowId = (VersionedContentId) getContentReference("dorvavia.ContentMetaData",
                        "workflowId");
            }

            return workflowId;
        } finally {
            logger.exiting(CLASS, "getWorkflowId", workflowId);
        }
    }

    /**
     * Sets a custom WorkflowHandler content.
     */
    public void setWorkflowId(VersionedContentId workflowId,
            VersionedContentId contentId,
            Caller caller) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setWorkflowId", new Object[] {
                    workflowId,
                    contentId,
                    caller });
        }

        try {
            // Only a real version may be referenced; null clears the reference. getWorkflowId
            // casts the stored reference back to VersionedContentId.
            if (workflowId != null) {
                int version = workflowId.getVersion();

                if (version < 0) {
                    throw new IllegalArgumentException(
                            "The version must be a real version (was "
                                    + VersionedContentId.versionString(version)
                                    + ")");
                }
            }

            assertLocked(caller);

            setContentReference("dorvavia.ContentMetaData", "workflowId", workflowId);

            this.workflowId = workflowId;
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "setWorkflowId");
        }
    }

    /**
     * Records the time and name of current user if approved, sets -1 and no
     * user if unapproved.
     * @param isApprovedNow true for action making content state approved, false
     *        otherwise
     * @param contentId content version slated for transition
     */
    public void saveWorkflowAction(boolean isApprovedNow,
                                   boolean recordWorkflowTransition,
                                   VersionedContentId contentId,
                                   Caller caller)
            throws FinderException, LockException, PermissionDeniedException, InvalidSessionKeyException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "saveWorkflowAction", new Object[] {
                    Boolean.valueOf(isApprovedNow),
                    contentId,
                    caller });
        }

        try {
            // Only committed versions change: approval stamps the current time in whole seconds
            // and the caller, otherwise approval is reset to -1 with no user. An uncommitted
            // version is left unchanged and nothing is recorded. The version must exist.
            assertLocked(caller);

            long commitTime = currentTimeMillisForStorage();
            int version = contentId.getVersion();
            VersionInfo oldVersionInfo = getVersionInfo(version);

            if (oldVersionInfo.isCommitted()) {
                long approvedTime = -1L;
                UserId approvedBy = null;

                if (isApprovedNow) {
                    approvedTime = commitTime;
                    approvedBy = caller.getUserId();
                }

                VersionInfo newVersionInfo = new VersionInfo(
                        version,
                        oldVersionInfo.getCreatedOnBranch(),
                        oldVersionInfo.getPreviousVersion(),
                        oldVersionInfo.getComponentsVersion(),
                        oldVersionInfo.getContentRefsVersion(),
                        oldVersionInfo.getFilesVersion(),
                        oldVersionInfo.getCommitted(),
                        approvedTime,
                        oldVersionInfo.getCreatedBy(),
                        oldVersionInfo.getCommittedBy(),
                        approvedBy);

                getVersionInfosInternal().put(new Integer(version),
                        newVersionInfo);

                diff.addVersionInfoDiff(version, newVersionInfo, true);

                if (recordWorkflowTransition) {
                    getContentChangesRecorder().recordWorkflowTransition(
                            new StdRealContentId(contentId.getMajor(),
                                    contentId.getMinor(), version));
                }
            }
        } finally {
            logger.exiting(CLASS, "saveWorkflowAction");
        }
    }

    /**
     * @return WorkflowHandler that handles this content's workflow.
     */
    public WorkflowHandler getDefaultWorkflowHandler() {
        logger.entering(CLASS, "getDefaultWorkflowHandler");

        // The major's handler is created only when no explicit workflow id is set; with an
        // explicit id the cached handler is returned, which is null unless it was created earlier
        // for this identity.
        try {
            if (defaultWorkflowHandler == null && getWorkflowId() == null) {
                ensureMajorConfigInitialized();
                defaultWorkflowHandler = getDefaultWorkflowHandlerForMajor(majorConfig);

                logger.logp(Level.FINE, CLASS, "initWorkflowHandler",
                        "Startup with no workflow id set (using "
                                + defaultWorkflowHandler.getClass().getName()
                                + ")");
            }

            return defaultWorkflowHandler;
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "getDefaultWorkflowHandler", defaultWorkflowHandler);
            }
        }
    }

    public void setMaxVersions(int maxVersions) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setMaxVersions", new Integer(maxVersions));
        }

        try {
            // Stored as this content's own limit without a lock check; it takes precedence over
            // the major default in getMaxVersions.
            setComponent("dorvavia.ContentMetaData", "maxversions",
                    String.valueOf(maxVersions));
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "setMaxVersions");
        }
    }

    /**
     * @return the maximum number of versions to keep for this content or -1 if unlimited
     */
    private int getMaxVersions() {
        logger.entering(CLASS, "getMaxVersions");

        // Precedence: the content's maxversions component, then a non-negative major default, then
        // defaultMaxVersions. A non-numeric content value throws NumberFormatException.
        int returnValue = defaultMaxVersions;

        try {
            try {
                String maxVersionsStr = getComponent("dorvavia.ContentMetaData",
                        "maxversions");

                if (maxVersionsStr == null) {
                    int majorDefaultMaxVersions = getMajorDefaultMaxVersions();

                    if (majorDefaultMaxVersions >= 0) {
                        returnValue = majorDefaultMaxVersions;
                    }
                } else {
                    returnValue = Integer.parseInt(maxVersionsStr);
                }

                return returnValue;
            } catch (InvalidSessionKeyException e) {
                throw new EJBException(e);
            } catch (PermissionDeniedException e) {
                throw new EJBException(e);
            }

        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "getMaxVersions", new Integer(returnValue));
            }
        }
    }

    /**
     * @return the maximum age (ie define the maximum life span) for a version in sec.
     * If a value of <0 is returned, no max age shall be used.
     */
    private int getMaxAge() {
        logger.entering(CLASS, "getMaxAge");

        int maxAge = -1;

        try {
            try {
                // The maxAge component is read in seconds; a missing or non-numeric value gives
                // -1, meaning no age limit.
                String maxAgeStr = getComponent("dorvavia.ContentMetaData","maxAge");
                if (maxAgeStr != null) {
                    try {
                        maxAge = Integer.parseInt(maxAgeStr);
                    } catch (NumberFormatException e) {
                        logger.log(Level.FINER, e.getMessage());
                    }
                }
                return maxAge;
            }  catch (EJBException e) {
                throw new EJBException(e);
            }
        }  finally {
            if (logger.isLoggable(Level.FINER)) {
              logger.exiting(CLASS, "getMaxAge", new Integer(maxAge));
            }
        }
    }

    public List getOldVersionsToRemove(Caller caller) throws FinderException, LockException,
            PermissionDeniedException, InvalidSessionKeyException {
        logger.entering(CLASS, "getOldVersionsToRemove", caller);

        List toBeRemoved = Collections.EMPTY_LIST;

        try {
            // Only selects versions; removing them is left to the caller. Failures reading the
            // limits are logged and leave unread limits at -1, unless the transaction is
            // rollback-only.
            int maxVersions = -1;
            int maxAge = -1;

            try {
                maxVersions = getMaxVersions();
                maxAge = getMaxAge();
            } catch (RuntimeException e) {
                if (ctx.getRollbackOnly()) {
                    throw e;
                } else {
                    logger
                            .logp(
                                    Level.WARNING,
                                    CLASS,
                                    "removeOldVersionsIfNecessary",
                                    "Failed to getMaxVersions",
                                    e);
                }
            }

            // A count limit applies only when there are more versions than allowed; an age limit
            // applies whenever it is set.
            boolean useMaxVersions = maxVersions >= 0
                    && maxVersions < getVersionInfosInternal().size();
            boolean useMaxAge = maxAge >= 0;

            if (useMaxVersions || useMaxAge) {
                // reserve the locked version, tagged versions, branch points
                // and latest committed versions
                HashSet reservedVersions = new HashSet();
                if (this.getLockInfoInternal() != null) {
                    int lockedVersion = this.getLockInfoInternal()
                            .getLockedVersion();
                    reservedVersions.add(new Integer(lockedVersion));
                }

                for (Iterator iterator = this.getTagInfosInternal().values().iterator(); iterator
                        .hasNext();) {
                    TagInfo tagInfo = (TagInfo) iterator.next();
                    reservedVersions.add(new Integer(tagInfo.getVersion()));
                }

                for (Iterator iterator = this.getBranchInfosInternal().values().iterator(); iterator
                        .hasNext();) {
                    // The latest version of a branch is not reserved unless it is also its branch
                    // point or latest committed version.
                    BranchInfo branchInfo = (BranchInfo) iterator.next();
                    reservedVersions.add(new Integer(branchInfo.getVersion()));
                    reservedVersions.add(new Integer(branchInfo.getLatestCommittedVersion()));
                }

                // uncommitted versions first, then oldest first
                VersionInfo[] sortedVersionInfos = getVersionInfos(true);
                toBeRemoved = new ArrayList();
                // Example: maxAge 3600 puts ageLimit one hour before now in milliseconds;
                // uncommitted versions carry committed -1 and so always fall below it.
                long ageLimit = System.currentTimeMillis() - maxAge * 1000L;
                for (int i = 0; i < sortedVersionInfos.length; i++) {

                    Integer version = new Integer(sortedVersionInfos[i].getVersion());

                    // A candidate is taken when it is not reserved and either a count limit
                    // applies or its commit time is older than ageLimit.
                    if (!reservedVersions.contains(version)
                            && (useMaxVersions
                                    || (useMaxAge && sortedVersionInfos[i].getCommitted() < ageLimit))) {
                        toBeRemoved.add(version);
                    }

                    // Example: maxVersions 3, no age limit, committed versions 1 to 6 with 6
                    // reserved: 1, 2 and 3 are taken, after 3 the remaining count is 6 - 3 = 3 and
                    // the list returns. Reserved versions count as remaining. With both limits the
                    // scan stops at the first version not older than ageLimit once at most
                    // maxVersions remain.
                    int removedSize = toBeRemoved.size();
                    int numberOfRemaining = (sortedVersionInfos.length - removedSize);

                    // limit the number of versions removed per call
                    if (removedSize >= defaultMaxVersionsBatchSize) {
                        return toBeRemoved;
                    } else if (useMaxVersions && useMaxAge) {
                        if (sortedVersionInfos[i].getCommitted() >= ageLimit
                                && maxVersions >= numberOfRemaining) {
                            return toBeRemoved;
                        }
                    } else if (useMaxAge) {
                        if (sortedVersionInfos[i].getCommitted() >= ageLimit) {
                            return toBeRemoved;
                        }
                    } else {
                        if (maxVersions >= numberOfRemaining) return toBeRemoved;
                    }
                }
            }
            return toBeRemoved;
        } finally {
            if (logger.isLoggable(Level.FINE)) {
                logger.exiting(CLASS, "getOldVersionsToRemove", new Object[] {
                        toBeRemoved });
            }
        }
    }

    /**
     * Sends through the lazily created EventSender bean; EventException reaches the caller.
     */
    public void postEvent(Event event) throws EventException {
        getEventSender().sendEvent(event);
    }

    public void bindToTx() {
        // empty
    }

    public void lockToTx() {
        // empty
    }

    public void ejbHomeContentRemoved(VersionedContentId vid, VersionInfo versionInfo, Caller caller) {
        try {
            // Home method, run without an entity identity. A meta data id is turned into the
            // undefined version of the same content before the RemoveEvent is sent; send failures
            // are only logged.
            if (vid.getVersion() == VersionedContentId.META_DATA_VERSION) {
                vid = vid.getOtherVersionId(VersionedContentId.UNDEFINED_VERSION);
            }

            postEvent(new RemoveEvent(vid, versionInfo, caller));
        } catch (EventException cme) {
            logger.logp(Level.WARNING, CLASS, "ejbHomeContentRemoved",
                    "Failed to send remove event for " + vid, cme);
        }
    }

    public void setComponent(String groupName, String name, String value,
            Caller caller) throws LockException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setComponent", new Object[] {
                    groupName,
                    name,
                    value,
                    caller });
        }

        try {
            // Public variant that requires the caller's lock; the calls inside this bean use the
            // three-argument form without asserting a lock.
            assertLocked(caller);

            setComponent(groupName, name, value);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "setComponent");
        }
    }

    protected void store() {
        logger.entering(CLASS, "store", contentId);

        try {
            // The inherited data are written first, then the meta data diff.
            super.store();

            storeMetaDataDiffs();
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            logger.exiting(CLASS, "store");
        }
    }

    private void storeMetaDataDiffs() throws SQLException {
        Connection connection = null;

        try {
            // Deletes run before updates and inserts, so rows deleted in this store are gone
            // before new rows go in. One connection is opened only when there is work, and the
            // diff is cleared only after all three phases succeed, so a failure keeps it queued.
            Iterator iterator = diff.getKeysToDelete();

            // needed to delete versioninfo or minorinfo rows which are no
            // longer there
            if (iterator.hasNext()) {
                connection = dataSource.getConnection();

                doDeletes(connection, iterator);
            }

            iterator = diff.getEntriesToUpdate();

            if (iterator.hasNext()) {
                if (connection == null) {
                    connection = dataSource.getConnection();
                }

                doUpdates(connection, iterator);
            }

            iterator = diff.getEntriesToInsert();

            if (iterator.hasNext()) {
                if (connection == null) {
                    connection = dataSource.getConnection();
                }

                doInserts(connection, iterator);
            }

            diff.clear();

        } finally {
            JDBCUtil.close(connection);
        }
    }

    /**
     * Iterates over <code>diff</code>, performing deletions on objects in it
     */
    private void doDeletes(Connection connection, Iterator iterator)
            throws SQLException {
        // Slot 0 holds minorinfo, 1 taginfo, 2 versioninfo and 3 contentlocks statements, the same
        // layout as doUpdates and doInserts. In batch mode each used slot is executed once after
        // the loop; otherwise setStatement has already run each statement and the slots stay null.
        // Statements are closed in the finally block even on failure.
        final String methodName = "doDeletes";
        PreparedStatement[] statements = new PreparedStatement[4];
        int[] numberOfQueries = new int[4];

        try {
            while (iterator.hasNext()) {
                ContentMetaDataDiff.Key key = (ContentMetaDataDiff.Key) iterator.next();

                if (key instanceof ContentMetaDataDiff.MinorInfoBranchKey) {
                    int branch = key.value;
                    String sql = DELETE_MINORINFO_SQL;
                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(branch) };

                    setStatement(statements, numberOfQueries, 0, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.TagInfoTagIdKey) {
                    int tagId = key.value;
                    String sql = DELETE_TAGINFO_SQL;
                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(tagId) };

                    setStatement(statements, numberOfQueries, 1, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.VersionInfoVersionKey) {
                    int version = key.value;
                    String sql = DELETE_VERSIONINFO_SQL;
                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(version) };

                    setStatement(statements, numberOfQueries, 2, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.LockInfoKey) {
                    // The lock row is deleted by major and minor only; no version is part of its
                    // key here.
                    String sql = DELETE_CONTENTLOCK_SQL;
                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()) };

                    setStatement(statements, numberOfQueries, 3, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                }
            }

            for (int i = 0; i < statements.length; i++) {
                PreparedStatement statement = statements[i];

                if (statement != null) {
                    JDBCUtil.executeBatch(statement, numberOfQueries[i], true);
                }
            }
        } finally {
            for (int i = 0; i < statements.length; i++) {
                JDBCUtil.close(statements[i]);
            }
        }
    }

    private void doUpdates(Connection connection, Iterator iterator)
            throws SQLException {
        // Update counterpart of doDeletes with the same slot layout; only the changeable columns
        // are written, so versioninfo branch, previous version and creator and the branch point of
        // a branch stay as inserted.
        final String methodName = "doUpdates";
        PreparedStatement[] statements = new PreparedStatement[4];
        int[] numberOfQueries = new int[4];

        try {
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ContentMetaDataDiff.Key key = (ContentMetaDataDiff.Key) entry.getKey();

                if (key instanceof ContentMetaDataDiff.MinorInfoBranchKey) {
                    BranchInfo branchInfo = (BranchInfo) entry.getValue();
                    String sql = "UPDATE minorinfo SET"
                            + " latestcommitted=?, latestversion=?"
                            + " WHERE major=? AND minor=? AND branch=?";
                    Object[] values = {
                            new Integer(branchInfo.getLatestCommittedVersion()),
                            new Integer(branchInfo.getLatestVersion()),
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(branchInfo.getTagId()) };

                    setStatement(statements, numberOfQueries, 0, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.TagInfoTagIdKey) {
                    TagInfo tagInfo = (TagInfo) entry.getValue();
                    String sql = UPDATE_TAGINFO_SQL;
                    Object[] values = {
                            new Integer(tagInfo.getVersion()),
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(tagInfo.getTagId()) };

                    setStatement(statements, numberOfQueries, 1, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.VersionInfoVersionKey) {
                    VersionInfo versionInfo = (VersionInfo) entry.getValue();
                    // Millisecond times become seconds for the int columns, while negative markers
                    // are kept. Example: 1234000 becomes 1234, -1 stays -1.
                    int committed = (int) (versionInfo.getCommitted() < 0 ? versionInfo.getCommitted()
                            : versionInfo.getCommitted() / 1000);
                    int workflowApproved = (int) (versionInfo.getWorkflowApproved() < 0 ? versionInfo.getWorkflowApproved(): versionInfo.getWorkflowApproved() / 1000);

                    String committedByUserIdStr = versionInfo.getCommittedBy() != null ? versionInfo.getCommittedBy().getPrincipalIdString() : null;
                    String approvedByUserIdStr = versionInfo.getApprovedBy() != null ? versionInfo.getApprovedBy().getPrincipalIdString() : null;

                    Object committedByUserId;

                    if (committedByUserIdStr != null) {
                        committedByUserId = committedByUserIdStr;
                    } else {
                        // Null users are bound as typed VARCHAR nulls through JDBCUtil.NullType
                        // instead of a bare null.
                        committedByUserId = new JDBCUtil.NullType(Types.VARCHAR);
                    }

                    Object approvedByUserId;

                    if (approvedByUserIdStr != null) {
                        approvedByUserId = approvedByUserIdStr;
                    } else {
                        approvedByUserId = new JDBCUtil.NullType(Types.VARCHAR);
                    }

                    String sql = "UPDATE versioninfo SET"
                            + " componentsversion=?, contentrefsversion=?, filesversion=?,"
                            + " committed=?, workflowapproved=?,"
                            + " committedby=?, approvedby=?"
                            + " WHERE major=? AND minor=? AND version=?";
                    Object[] values = {
                            new Integer(versionInfo.getComponentsVersion()),
                            new Integer(versionInfo.getContentRefsVersion()),
                            new Integer(versionInfo.getFilesVersion()),
                            new Integer(committed),
                            new Integer(workflowApproved),
                            committedByUserId,
                            approvedByUserId,
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(versionInfo.getVersion()) };

                    setStatement(statements, numberOfQueries, 2, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.LockInfoKey) {
                    LockInfo lockInfo = (LockInfo) entry.getValue();
                    String lockUserIdStr = lockInfo.getLocker()
                            .getUserId()
                            .getPrincipalIdString();
                    String lockSessionKeyStr = lockInfo.getLocker()
                            .getSessionKey();
                    Object lockSessionKey;

                    if (lockSessionKeyStr != null) {
                        lockSessionKey = lockSessionKeyStr;
                    } else {
                        lockSessionKey = new JDBCUtil.NullType(Types.VARCHAR);
                    }

                    String sql = "UPDATE contentlocks SET"
                            + " version=?, userid=?, sessionkey=?, locktimeouttime=?"
                            + " WHERE major=? AND minor=?";

                    // The lock timeout is stored in seconds; tryLock rounded it up to a whole
                    // second beforehand, so the division loses nothing.
                    Object[] values = {
                            new Integer(lockInfo.getLockedVersion()),
                            lockUserIdStr,
                            lockSessionKey,
                            new Integer((int) (lockInfo.getLockTimeoutTime() / 1000)),
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()) };

                    setStatement(statements, numberOfQueries, 3, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                }
            }

            for (int i = 0; i < statements.length; i++) {
                PreparedStatement statement = statements[i];

                if (statement != null) {
                    JDBCUtil.executeBatch(statement, numberOfQueries[i], true);
                }
            }
        } finally {
            for (int i = 0; i < statements.length; i++) {
                JDBCUtil.close(statements[i]);
            }
        }
    }

    private void doInserts(Connection connection, Iterator iterator)
            throws SQLException {
        // Insert counterpart with the same slot layout; a new versioninfo row carries its branch,
        // previous version and creator, which doUpdates does not write.
        final String methodName = "doInserts";
        PreparedStatement[] statements = new PreparedStatement[4];
        int[] numberOfQueries = new int[4];

        try {
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ContentMetaDataDiff.Key key = (ContentMetaDataDiff.Key) entry.getKey();

                if (key instanceof ContentMetaDataDiff.MinorInfoBranchKey) {
                    BranchInfo branchInfo = (BranchInfo) entry.getValue();
                    String sql = "INSERT INTO minorinfo"
                            + " (major,minor,branch,latestcommitted,latestversion)"
                            + " VALUES (?,?,?,?,?)";
                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(branchInfo.getTagId()),
                            new Integer(branchInfo.getLatestCommittedVersion()),
                            new Integer(branchInfo.getLatestVersion()) };

                    setStatement(statements, numberOfQueries, 0, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.TagInfoTagIdKey) {
                    TagInfo tagInfo = (TagInfo) entry.getValue();
                    String sql = "INSERT INTO taginfo (major,minor,tagid,version)"
                            + " VALUES (?,?,?,?)";

                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(tagInfo.getTagId()),
                            new Integer(tagInfo.getVersion()) };

                    setStatement(statements, numberOfQueries, 1, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.VersionInfoVersionKey) {
                    VersionInfo versionInfo = (VersionInfo) entry.getValue();
                    // Same millisecond to second conversion as doUpdates, with negative markers
                    // kept.
                    int committed = (int) (versionInfo.getCommitted() < 0 ? versionInfo.getCommitted() : versionInfo.getCommitted() / 1000);
                    int workflowApproved = (int) (versionInfo.getWorkflowApproved() < 0 ? versionInfo.getWorkflowApproved() : versionInfo.getWorkflowApproved() / 1000);

                    String createdByUserIdStr = (versionInfo.getCreatedBy() != null ? versionInfo.getCreatedBy()
                            .getPrincipalIdString()
                            : null);
                    Object createdByUserId;

                    if (createdByUserIdStr != null) {
                        createdByUserId = createdByUserIdStr;
                    } else {
                        createdByUserId = new JDBCUtil.NullType(Types.VARCHAR);
                    }

                    String sql = "INSERT INTO versioninfo ("
                            + "major,minor,version,createdonbranch,previousversion,"
                            + "componentsversion,contentrefsversion,filesversion,committed,"
                            + "workflowapproved,createdby)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";

                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(versionInfo.getVersion()),
                            new Integer(versionInfo.getCreatedOnBranch()),
                            new Integer(versionInfo.getPreviousVersion()),
                            new Integer(versionInfo.getComponentsVersion()),
                            new Integer(versionInfo.getContentRefsVersion()),
                            new Integer(versionInfo.getFilesVersion()),
                            new Integer(committed),
                            new Integer(workflowApproved),
                            createdByUserId };

                    setStatement(statements, numberOfQueries, 2, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                } else if (key instanceof ContentMetaDataDiff.LockInfoKey) {
                    LockInfo lockInfo = (LockInfo) entry.getValue();

                    String lockUserIdStr = lockInfo.getLocker()
                            .getUserId()
                            .getPrincipalIdString();
                    String lockSessionKeyStr = lockInfo.getLocker()
                            .getSessionKey();

                    Object lockSessionKey;

                    if (lockSessionKeyStr != null) {
                        lockSessionKey = lockSessionKeyStr;
                    } else {
                        lockSessionKey = new JDBCUtil.NullType(Types.VARCHAR);
                    }

                    // Lock timeout in seconds for the column, shadowing the lockTimeout field.
                    int lockTimeout = (int) (lockInfo.getLockTimeoutTime() / 1000);

                    String sql = "INSERT INTO contentlocks"
                            + " (major,minor,version,userid,sessionkey,locktimeouttime)"
                            + " VALUES (?,?,?,?,?,?)";
                    Object[] values = {
                            new Integer(contentId.getMajor()),
                            new Integer(contentId.getMinor()),
                            new Integer(lockInfo.getLockedVersion()),
                            lockUserIdStr,
                            lockSessionKey,
                            new Integer(lockTimeout) };

                    setStatement(statements, numberOfQueries, 3, connection,
                            sql, values, Level.FINE, logger, CLASS, methodName);
                }
            }

            for (int i = 0; i < statements.length; i++) {
                PreparedStatement statement = statements[i];

                if (statement != null) {
                    JDBCUtil.executeBatch(statement, numberOfQueries[i], true);
                }
            }

        } finally {
            for (int i = 0; i < statements.length; i++) {
                JDBCUtil.close(statements[i]);
            }
        }
    }

    private void setStatement(PreparedStatement[] statements,
            int[] numberOfQueries, int index, Connection connection,
            String sql, Object[] values, Level level, Logger logger,
            String className, String methodName) throws SQLException {
        // Without batching the statement runs at once. With batching, the first use of a slot
        // prepares its SQL and later uses reuse it, so each slot must always get the same SQL, as
        // the callers keep; numberOfQueries counts the queued rows for executeBatch.
        if (!useBatch) {
            JDBCUtil.executeUpdate(connection, sql, values, Level.FINE, logger,
                    CLASS, methodName);
        } else {
            PreparedStatement statement;
            statement = statements[index];

            if (statement == null) {
                statement = connection.prepareStatement(sql);
                statements[index] = statement;
            }

            JDBCUtil.setStatement(statement, sql, values, Level.FINE, logger,
                    CLASS, methodName);
            numberOfQueries[index]++;
        }
    }

    private EventSenderLocal getEventSender() {
        // Looked up through JNDI once per bean instance; lookup or creation failures become
        // EJBExceptions.
        if (eventSender == null) {
            try {
                Context context = new InitialContext();
                Object obj = context.lookup("java:comp/env/ejb/EventSenderLocal");
                EventSenderLocalHome eventSenderHome = (EventSenderLocalHome) PortableRemoteObject
                        .narrow(obj, EventSenderLocalHome.class);

                eventSender = eventSenderHome.create();
            } catch (CreateException e) {
                throw new EJBException(e);
            } catch (NamingException e) {
                throw new EJBException(e);
            }
        }

        return eventSender;
    }

    /*
     * Internal meta data accessors, loading lazily from the database.
     */
    private String getExternalIdInternal() {
        loadExternalId();

        return externalId;

    }

    private void setExternalIdInternal(String newExternalId) {
        // Marking the value loaded keeps loadExternalId from overwriting it with the database
        // state; the update event is flagged when the meta data row is committed.
        externalId = newExternalId;
        externalIdLoaded = true;
        setSendMetaDataUpdateEventIfCommitted();
    }

    private void loadExternalId() {
        // The stored value is encoded (see setExternalId) and decoded here; no row gives null.
        // Either way the result is cached until the flag is cleared.
        if (!externalIdLoaded) {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try {
                final String sql = "SELECT externalid FROM externalids"
                        + " WHERE major=? AND minor=?";

                logger.logp(Level.FINE, CLASS, "loadExternalId", sql);

                connection = dataSource.getConnection();
                statement = connection.prepareStatement(sql);

                statement.setInt(1, contentId.getMajor());
                statement.setInt(2, contentId.getMinor());

                resultSet = statement.executeQuery();

                if (resultSet.next()) {
                    externalId = JDBCUtil.decodeString(resultSet.getString(1));
                } else {
                    externalId = null;
                }

                externalIdLoaded = true;
            } catch (SQLException e) {
                throw SqlExceptionHandler
                        .convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(connection, statement, resultSet);
            }
        }
    }

    private Map getBranchInfosInternal() {
        loadBranchInfos();

        return branchInfos;

    }

    private void loadBranchInfos() {
        // Each minorinfo row is joined with the tag id table for the branch name and, through an
        // outer join, with taginfo for the branch point. Branch 0 gets branch point -99 without
        // reading column 5. No rows means the content is gone: NoSuchEntityException is thrown
        // after the connection is closed.
        if (!branchInfosLoaded) {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try {
                branchInfos.clear();

                final String sql = "SELECT latestcommitted,latestversion,branch,name,version"
                    + " FROM minorinfo mi INNER JOIN tagid tid ON (mi.branch=tid.id)"
                    + " LEFT OUTER JOIN taginfo tag ON (mi.major=tag.major AND mi.minor=tag.minor AND mi.branch=tag.tagid)"
                    + " WHERE mi.major=? AND mi.minor=?";

                logger.logp(Level.FINE, CLASS, "loadBranchInfos", sql);

                connection = dataSource.getConnection();

                statement = connection.prepareStatement(sql);

                statement.setInt(1, contentId.getMajor());
                statement.setInt(2, contentId.getMinor());

                resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    int latestCommitted = resultSet.getInt(1);
                    int latestVersion = resultSet.getInt(2);
                    int branch = resultSet.getInt(3);
                    String name = resultSet.getString(4);
                    int version = -99;
                    if(branch > 0 ) {
                        version = resultSet.getInt(5);
                    }

                    // Argument order is id, name, branch point, latest, latest committed, the same
                    // order used throughout this bean.
                    branchInfos.put(
                            new Integer(branch),
                            new BranchInfo(branch, name, version, latestVersion, latestCommitted));
                }

                branchInfosLoaded = true;
            } catch (SQLException e) {
                throw SqlExceptionHandler
                        .convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(connection, statement, resultSet);
            }

            if (branchInfos.size() == 0) {
                String msg = "failed to find minorinfo for "
                        + contentId.getContentId();

                logger.logp(Level.WARNING, CLASS, "loadBranchInfos", msg);

                throw new NoSuchEntityException(
                        "Content removed: no minorinfo for "
                                + contentId.getContentId());
            }
        }
    }

    private Map getTagInfosInternal() {
        loadTagInfos();

        return tagInfos;
    }

    private void loadTagInfos() {
        // Branches are loaded first because taginfo also holds the branch points; ids found among
        // the branches are skipped, so only plain tags land in tagInfos.
        if (!tagInfosLoaded) {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try {
                tagInfos.clear();

                final String sql = "SELECT tagid,version,name FROM taginfo tag INNER JOIN tagid tid ON (tag.tagid=tid.id)"
                    + " WHERE major=? AND minor=?";

                logger.logp(Level.FINE, CLASS, "loadTagInfos", sql);

                connection = dataSource.getConnection();
                statement = connection.prepareStatement(sql);

                statement.setInt(1, contentId.getMajor());
                statement.setInt(2, contentId.getMinor());

                resultSet = statement.executeQuery();

                // Fills branchInfos before the rows are filtered against it.
                loadBranchInfos();

                while (resultSet.next()) {
                    int id = resultSet.getInt(1);
                    int version = resultSet.getInt(2);
                    String name = resultSet.getString(3);

                    Integer tagIdKey = new Integer(id);

                    // branch points are kept among the branch infos
                    if (branchInfos.get(tagIdKey) == null) {
                        tagInfos.put(tagIdKey, new TagInfo(id, name, version));
                    }
                }

                tagInfosLoaded = true;
            } catch (SQLException e) {
                throw SqlExceptionHandler
                        .convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(connection, statement, resultSet);
            }
        }
    }

    private void setSendMetaDataUpdateEventIfCommitted() {
        // A content whose meta data row is still uncommitted raises no update event; a missing
        // meta data row throws NoSuchEntityException.
        VersionInfo versionInfo = getMetaDataVersionInfoInternal();

        if (versionInfo.isCommitted()) {
            sendMetaDataUpdateEvent = true;
        }
    }

    private VersionInfo getMetaDataVersionInfoInternal() {
        // A loaded content without a meta data row counts as removed.
        loadVersionInfos();

        if (metaDataVersionInfo == null) {
            throw new NoSuchEntityException(
                    "Content removed: no versioninfo for " + contentId);
        }

        return metaDataVersionInfo;
    }

    private Map getVersionInfosInternal() {
        loadVersionInfos();

        return versionInfos;
    }

    private void setContentCreationData(long time, UserId userId) {
        // The time is stored as a millisecond string and the user as its principal id, or null;
        // getContentInfo parses these back.
        try {
            setComponent("dorvavia.ContentMetaData", "created", String.valueOf(time));

            String userIdString = userId != null ? userId.getPrincipalIdString() : null;

            setComponent("dorvavia.ContentMetaData", "createdBy", userIdString);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    private void updateMetadataVersionInfoCommitTime(long time, UserId userId) {
        // Example: the first commit at 5000 on a meta data row with committed -1 stores
        // created=5000 and the user, then replaces the row with committed 5000; a repeated call
        // with 5000 does nothing. The meta data row keeps its old committer field.
        VersionInfo current = getMetaDataVersionInfoInternal();

        if (time == current.getCommitted()) {
            return;
        }

        if (-1L == current.getCommitted()) {
            setContentCreationData(time, userId);
        }

        VersionInfo touched = new VersionInfo(
                current.getVersion(),
                current.getCreatedOnBranch(),
                current.getPreviousVersion(),
                current.getComponentsVersion(),
                current.getContentRefsVersion(),
                current.getFilesVersion(),
                time,
                current.getWorkflowApproved(),
                current.getCreatedBy(),
                current.getCommittedBy(),
                current.getApprovedBy());

        diff.addVersionInfoDiff(touched.getVersion(), touched, true);
        metaDataVersionInfo = touched;
    }

    private int getMaxUsedVersionInternal() {
        loadVersionInfos();

        return maxUsedVersion;
    }

    private void setMaxUsedVersionInternal(int newCandidate) {
        // maxUsedVersion only grows; a lower candidate is ignored after the versions are loaded.
        if (newCandidate > getMaxUsedVersionInternal()) {
            maxUsedVersion = newCandidate;
        }
    }

    /**
     * Loads the version infos and the meta data version info
     */
    private void loadVersionInfos() {
        // Reads all versioninfo rows of the content in one query, converting seconds to
        // milliseconds. The meta data row is split off into metaDataVersionInfo but still counts
        // toward maxUsedVersion.
        if (!versionInfosLoaded) {
            maxUsedVersion = -1;
            versionInfos.clear();
            metaDataVersionInfo = null;

            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try {
                final String sql =
                        "SELECT version,createdonbranch,previousversion"
                        + ",componentsversion,contentrefsversion,filesversion"
                        + ",committed,workflowapproved"
                        + ",createdby,committedby,approvedby"
                        + " FROM versioninfo WHERE major=? AND minor=?";

                logger.logp(Level.FINE, CLASS, "loadVersionInfos", sql);

                connection = dataSource.getConnection();
                statement = connection.prepareStatement(sql);

                statement.setInt(1, contentId.getMajor());
                statement.setInt(2, contentId.getMinor());

                resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    int version = resultSet.getInt(1);
                    int branchId = resultSet.getInt(2);
                    int previousVersion = resultSet.getInt(3);
                    int componentsVersion = resultSet.getInt(4);
                    int contentRefsVersion = resultSet.getInt(5);
                    int filesVersion = resultSet.getInt(6);
                    int committedSecs = resultSet.getInt(7);

                    // negative values are markers and are not converted
                    long committedMillis;

                    // Example: 1234 seconds become 1234000 ms, while -1 stays -1.
                    if (committedSecs >= 0) {
                        committedMillis = 1000l * committedSecs;
                    } else {
                        committedMillis = committedSecs;
                    }

                    int workflowApprovedSecs = resultSet.getInt(8);
                    long workflowApprovedMillis;

                    if (workflowApprovedSecs > 0) {
                        workflowApprovedMillis = 1000l * workflowApprovedSecs;
                    } else {
                        workflowApprovedMillis = workflowApprovedSecs;
                    }

                    String createdByStr = resultSet.getString(9);
                    String committedByStr = resultSet.getString(10);
                    String approvedByStr = resultSet.getString(11);

                    UserId createdBy = null;
                    UserId committedBy = null;
                    UserId approvedBy = null;

                    // Null user columns stay null rather than becoming UserId objects.
                    if (createdByStr != null) {
                        createdBy = new UserId(createdByStr);
                    }

                    if (committedByStr != null) {
                        committedBy = new UserId(committedByStr);
                    }

                    if (approvedByStr != null) {
                        approvedBy = new UserId(approvedByStr);
                    }

                    VersionInfo vi = new VersionInfo(
                            version,
                            branchId,
                            previousVersion,
                            componentsVersion,
                            contentRefsVersion,
                            filesVersion,
                            committedMillis,
                            workflowApprovedMillis,
                            createdBy,
                            committedBy,
                            approvedBy);

                    if (version > maxUsedVersion) {
                        maxUsedVersion = version;
                    }

                    if (version == VersionedContentId.META_DATA_VERSION) {
                        metaDataVersionInfo = vi;
                    } else {
                        versionInfos.put(new Integer(version), vi);
                    }
                }

                versionInfosLoaded = true;
            } catch (SQLException e) {
                throw SqlExceptionHandler
                        .convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(connection, statement, resultSet);
            }
        }
    }

    private LockInfo getLockInfoInternal() {
        loadLockInfo();

        return lockInfo;
    }

    private void setLockInfoInternal(LockInfo newLockInfo) {
        // Marks the lock loaded so the in-memory lock wins over the database until the next load.
        lockInfo = newLockInfo;
        lockInfoLoaded = true;
    }

    private void loadLockInfo() {
        // A contentlocks row becomes a LockInfo with its timeout converted from seconds to
        // milliseconds; without a row, unversioned content gets an unversioned lock and other
        // content none.
        if (!lockInfoLoaded) {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try {
                final String sql = "SELECT version,userid,sessionkey,locktimeouttime"
                        + " FROM contentlocks WHERE major=? AND minor=?";

                logger.logp(Level.FINE, CLASS, "loadLockInfo", sql);

                connection = dataSource.getConnection();
                statement = connection.prepareStatement(sql);
                statement.setInt(1, contentId.getMajor());
                statement.setInt(2, contentId.getMinor());
                resultSet = statement.executeQuery();

                if (resultSet.next()) {
                    int version = resultSet.getInt(1);
                    String userIdStr = resultSet.getString(2);
                    String sessionKey = resultSet.getString(3);
                    int lockTimeoutTime = resultSet.getInt(4);
                    UserId userId = new UserId(userIdStr);
                    Caller caller = new Caller(userId, sessionKey);
                    VersionedContentId vid = new VersionedContentId(contentId, version);

                    lockInfo = new LockInfo(caller, vid, 1000l * lockTimeoutTime);
                } else if (isUnversioned()) {
                    // automatic unversioned lock
                    lockInfo = LockInfo.createUnversionedLock(contentId);
                } else {
                    lockInfo = null;
                }

                lockInfoLoaded = true;
            } catch (SQLException e) {
                throw SqlExceptionHandler
                        .convertSqlExceptionToEjbExceptionAndLogWarning(e);
            } finally {
                JDBCUtil.close(connection, statement, resultSet);
            }
        }
    }

    private AclLocal getAclInternal() throws RemoteException, FinderException {
        loadAcl();

        return acl;

    }

    private void setAclInternal(AclLocal newAcl) {
        acl = newAcl;
        aclLoaded = true;
    }

    private void loadAcl() throws RemoteException, FinderException {
        // The ACL bean is found by the id in the aclId component; a FinderException for a missing
        // ACL reaches the caller, and naming failures become EJBExceptions.
        if (!aclLoaded) {
            try {
                AclId aclId = getAclId();

                if (aclId != null) {
                    Context context = new InitialContext();
                    Object obj = context.lookup("java:comp/env/ejb/AclLocal");
                    AclLocalHome aclHome = (AclLocalHome) PortableRemoteObject
                            .narrow(obj, AclLocalHome.class);

                    acl = aclHome.findByPrimaryKey(aclId);
                } else {
                    acl = null;
                }

            } catch (NamingException e) {
                throw new EJBException(e);
            }

            aclLoaded = true;
        }
    }

    private ContentId getMajorDefaultSecurityParent()
            throws PermissionDeniedException, InvalidSessionKeyException {
        // Read from group dorvavia.defaults of the major config; createCallback treats null as no
        // default.
        return getMajorConfigContentReference("dorvavia.defaults",
                "securityParentId");
    }

    private boolean getMajorDefaultUnversioned()
            throws PermissionDeniedException, InvalidSessionKeyException {
        // Boolean.valueOf gives false for a missing value or any value other than "true" ignoring
        // case.
        String component = getMajorConfigComponent("dorvavia.defaults",
                "unversioned");

        return Boolean.valueOf(component).booleanValue();
    }

    private int getMajorDefaultMaxVersions()
            throws PermissionDeniedException, InvalidSessionKeyException {
        // -1 when not configured, which getMaxVersions ignores; a non-numeric value throws
        // NumberFormatException.
        String component = getMajorConfigComponent("dorvavia.defaults",
                "maxversions");

        return (component != null) ? Integer.parseInt(component) : -1;
    }

    private ContentId getUserDataSecurityParent(Caller caller)
            throws RemoteException {
        return null;
    }

    private void storeRecordedEvents() {
        // Flushes once and drops the log, so a second call in the same cycle does nothing and the
        // next change starts a new log.
        if (contentTransactionLog != null) {
            contentTransactionLog.storeRecordedEvents();

            contentTransactionLog = null;
        }
    }

    /**
     * Returns System.currentTimeMillis() truncated to whole seconds, since
     * only seconds are stored in the DB.
     */
    private long currentTimeMillisForStorage() {
        // Example: 12345 ms becomes 12000, which is what a later load reads back from the seconds
        // column.
        return 1000L * (System.currentTimeMillis() / 1000);
    }

    /* ******************************************************************** */
    /* workflow handler utility method */
    /* ******************************************************************** */
    /**
   * @param majorConfig MajorConfig for the major the WorkflowHandler belongs
   *        to
   * @return default WorkflowHandler for the content's major
   */
    public static WorkflowHandler getDefaultWorkflowHandlerForMajor(
            MajorConfigRead majorConfig)
            throws EJBException {
        // Reads defaultWorkflowHandlerClass from group dorvavia.MajorWorkflow. Without it a
        // NoWorkflowWorkflowHandler is returned; otherwise the class is loaded through the thread
        // context class loader and created with its no-argument constructor. Any failure there is
        // logged as SEVERE and thrown as EJBException.
        try {
            String workflowHandlerClass = majorConfig.getComponent(
                    "dorvavia.MajorWorkflow",
                    "defaultWorkflowHandlerClass");

            if (workflowHandlerClass == null) {
                return new NoWorkflowWorkflowHandler();
            }

            try {
                Class handlerClass = Class.forName(
                        workflowHandlerClass,
                        true,
                        Thread.currentThread().getContextClassLoader());

                return (WorkflowHandler) handlerClass.newInstance();
            } catch (Exception e) {
                logger.log(
                    Level.SEVERE,
                    "Can't create default workflow handler for major "
                        + majorConfig.getMajorId(),
                    e);

                throw new EJBException(e);
            }
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }
}
