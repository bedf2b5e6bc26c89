/*
 * Stores one version of a piece of content as an abstract entity bean. Each version holds three
 * kinds of data: component groups, content reference groups and files. Each kind keeps its own
 * data version, which can point at rows or a directory from an earlier version until the first
 * change, when updatingComponents, updatingContentRefs or updatingFiles copies the data forward.
 * setEntityContext reads configuration and builds the shared Components and ContentRefs helpers.
 * ejbCreate or initializeNonMetaDataBean then bind an identity through the ContentMetaData bean,
 * ejbLoad loads the three stores, and ejbStore persists components and references. Files live
 * either in blobs or on disk, through FilesInternal or FilesOnFileService.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.server.ServerNames;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.component.ComponentGroup;
import com.dorvavia.ejb.cm.component.Components;
import com.dorvavia.ejb.cm.component.ComponentsInternal;
import com.dorvavia.ejb.cm.contentref.ContentRefs;
import com.dorvavia.ejb.cm.contentref.ContentRefsInternal;
import com.dorvavia.ejb.cm.file.BlobFiles;
import com.dorvavia.ejb.cm.file.Files;
import com.dorvavia.ejb.cm.file.FilesBase;
import com.dorvavia.ejb.cm.file.FilesInternal;
import com.dorvavia.ejb.cm.file.FilesOnFileService;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.ejb.xdoclet.XDocletEntityBean;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/**
 * Entity bean for a version of content.
 */
public abstract class ContentData implements 
    ServerNames, EntityBean, XDocletGlobalSettings, XDocletEntityBean {

    private static final String CLASS = ContentData.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Public constant that the code shown here does not read.
     */
    public static final int ROOT_DEPARTMENT_MINOR = 0;
    
    /**
     * Kept so ejbActivate can read the primary key; cleared in unsetEntityContext.
     */
    protected EntityContext ctx;
    
    protected DataSource dataSource;
    
    /**
     * Root for per-version file directories, from the mandatory fileDataLayerRootDir setting;
     * getFiles and copyFiles resolve FilesBase.createPath against it.
     */
    protected File filesServerRootDir;
    /**
     * The "fs" subdirectory of filesServerRootDir, handed to FilesOnFileService when a version has
     * no directory under the plain root.
     */
    protected File filesServerRootDirFileService;
    
    private boolean useBlobsForFileStorage;
    
    /**
     * Looked up lazily by getCMServer and dropped in unsetEntityContext.
     */
    private CMServerLocal cmServer;
    /**
     * Cached home from getMetaDataHome; unlike cmServer it is not cleared when the context is
     * unset.
     */
    private ContentMetaDataLocalHome metaDataHome;
    
    /**
     * Identity of the bound version, never symbolic; null between uninitialize and the next
     * initialize.
     */
    protected VersionedContentId contentId;
    /**
     * Version whose component rows this content version reads. When it differs from contentId's
     * version, the data still belongs to an older version and updatingComponents copies it before
     * any write.
     */
    private int componentsVersion;
    /**
     * Same role as componentsVersion, for content reference groups.
     */
    private int contentRefsVersion;
    /**
     * Same role as componentsVersion, for files; getFiles builds the directory id from it.
     */
    protected int filesVersion;
    /**
     * Meta data bean for this content, found by initialize; it holds the VersionInfo and reference
     * counts that decide copying and deletion.
     */
    protected ContentMetaDataLocal metaData;
    /**
     * Created once per bean instance in setEntityContext and re-pointed with setContentId or
     * newVersion for each identity, so its state must be reset in uninitialize.
     */
    protected Components components;
    protected ContentRefs contentRefs;
    
    protected boolean bypassLockAssert;
    /**
     * When true, loadFromDataStorage queries the database before each load and throws
     * NoSuchEntityException for a removed version, instead of loading its data.
     */
    private boolean noSuchEntityFailFast;
    
    /**
     * Blob-backed files for the bound version. It is rebuilt whenever filesVersion changes, and it
     * is also handed to FilesOnFileService.
     */
    private BlobFiles blobFiles;

    /**
     * Default constructor.
     */
    public ContentData() {
        logger.entering(CLASS, "ContentData");
        logger.exiting(CLASS, "ContentData");
    }

    /**
     * Associates this bean instance with the specified enterprise bean context. 
     * 
     * @param ctx EntityContext - The entity context.
     * @throws EJBException - Thrown if the method fails due to a system-level error.
     */
    public void setEntityContext(EntityContext ctx) {
        // Runs once per pooled instance before any identity is bound. Any missing setting or SQL
        // failure here becomes an EJBException, so the container does not get a half-built
        // instance.
        logger.entering(CLASS, "setEntityContext", ctx);

        try {                           
            this.ctx = ctx;
            
            dataSource = EjbUtil.getDataSource();
            
            String filesServerRootDirStr = Configuration.getString(
                    Configuration.NAME____FILE_DATA_LAYER_ROOT_DIR);
            
            // A null or empty root directory setting is fatal, because every file path is resolved
            // against it.
            if (filesServerRootDirStr == null || filesServerRootDirStr.length() == 0) {
                String msg = "missing mandatory property " +
                    "'fileDataLayerRootDir'";
                
                logger.logp(Level.SEVERE, CLASS, "setEntityContent", msg);
                throw new EJBException(msg);
            }
            
            filesServerRootDir = new File(filesServerRootDirStr);
            filesServerRootDirFileService = new File(filesServerRootDir, "fs");

            try {
                // Components and ContentRefs are built here, not per identity. Later steps only
                // change which version they point at.
                components = new ComponentsInternal();
                components.init(dataSource);
            } catch (SQLException e) {
                throw SqlExceptionHandler.
                    convertSqlExceptionToEjbExceptionAndLogWarning(e);
            }

            try {
                contentRefs = new ContentRefsInternal();
                contentRefs.init(dataSource);
            } catch (SQLException e) {
                throw SqlExceptionHandler.
                    convertSqlExceptionToEjbExceptionAndLogWarning(e);
            }

            // All three flags are read once per instance from Configuration with the given
            // defaults, so a change needs a new instance.
            bypassLockAssert = Configuration.getBoolean(
                    Configuration.NAME____BYPASS_LOCK_ASSERT, 
                    Configuration.DEFAULT_BYPASS_LOCK_ASSERT);
            
            noSuchEntityFailFast = Configuration.getBoolean(
                    Configuration.NAME____NO_SUCH_ENTITY_FAIL_FAST, 
                    Configuration.DEFAULT_NO_SUCH_ENTITY_FAIL_FAST);
            
            useBlobsForFileStorage = Configuration.getBoolean(
                    Configuration.NAME____USE_BLOBS_FOR_FILE_STORAGE, 
                    Configuration.DEFAULT_USE_BLOBS_FOR_FILE_STORAGE);
            
        } finally {
            logger.exiting(CLASS, "setEntityContext");
        }
    }

    /**
     * Disassociates this bean instance from its enterprise bean context.
     */
    public void unsetEntityContext() {
        logger.entering(CLASS, "unsetEntityContext");

        try {
            // Drops the context and the cached CMServer reference so a discarded instance holds
            // neither.
            ctx = null;
            cmServer = null;
        } finally {
            logger.exiting(CLASS, "unsetEntityContext");
        }
    }

    /**
     * Gate used by getFiles, updatingFiles and initializeDataStorage: when true, files come only
     * from blobFiles and no disk directory is copied.
     */
    protected boolean useBlobsForFileStorage() {
        return useBlobsForFileStorage;
    }
    
    /**
     * Initialize this instance with a newly created content version.
     * @param contentId The id of the new content version
     * @param copyFromContentId The id of the version to copy files and
     *   components from. Optional parameter, may be null.
     * @param caller The creator of this version.
     * @throws CreateException if copyFromContentId does not exist
     */
    private void initializeNew(VersionedContentId contentId, 
        VersionedContentId copyFromContentId, 
        Caller caller) throws CreateException {
        // Binds this instance to contentId and sets up its data stores for ejbCreate, copying from
        // copyFromContentId when it is given. An ObjectNotFoundException thrown inside the try is
        // itself a FinderException, so it is logged and turned into a CreateException.
        try {
            // Must come first: it sets this.contentId and this.metaData, which the rest of the
            // method reads.
            initialize(contentId);

            VersionInfo fromVersionInfo = null;
            
            if (copyFromContentId != null) {
                // When the source is the same content, only in another version, the metaData
                // already found by initialize holds its VersionInfo. Otherwise the source's own
                // meta data bean is looked up, and a missing one surfaces as a FinderException.
                if (contentId.equalsIgnoreVersion(copyFromContentId)) {
                    fromVersionInfo = metaData.getVersionInfo(
                        copyFromContentId.getVersion(),
                            copyFromContentId.getBranch());
                } else {
                    // A local variable that shadows the field, so the bound metaData stays pointed
                    // at the new content.
                    ContentMetaDataLocal metaData = getMetaDataHome()
                        .findByPrimaryKey(copyFromContentId.getMetaDataVersionId());
                    fromVersionInfo = metaData.getVersionInfo(
                        copyFromContentId.getVersion(),
                        copyFromContentId.getBranch());
                }

                // A source id whose meta data exists but has no VersionInfo for that version and
                // branch still counts as missing.
                if (fromVersionInfo == null) {
                    throw new ObjectNotFoundException(
                        "Copy failed, source content version " + 
                        copyFromContentId +
                        " does not exist");
                }
            }

            // The new version must already have a VersionInfo in its meta data. This method only
            // builds the data storage and does not create that record.
            VersionInfo myVersionInfo = metaData.getVersionInfo(
                contentId.getVersion(), contentId.getBranch());
             
            if (myVersionInfo == null) {
                throw new ObjectNotFoundException("No VersionInfo for " + 
                    contentId + 
                    " in meta data");
            }

            initializeDataStorage(myVersionInfo, copyFromContentId, fromVersionInfo);
        } catch (RemoteException e) {
            throw new EJBException(e);
        } catch (FinderException e) {
            logger.logp(Level.WARNING, CLASS, "initializeNew", 
                "Unexpected FinderException:", e);
            throw new CreateException(e.getMessage());
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } catch (IOException e) {
            throw new EJBException(e);
        }
    }
    
    /**
     * Binds the identity only. The data stores stay unset until initializeDataStorage runs. A
     * symbolic id is rejected because real version numbers are needed to find rows and
     * directories.
     */
    protected void initialize(VersionedContentId contentId)
        throws RemoteException {
        if (contentId.isSymbolicId()) {
            throw new EJBException("Can not initialize with a symbolic version " + 
                contentId);
        }
        
        this.contentId = contentId;
        // The meta data bean is keyed by the id from getMetaDataVersionId, not by contentId
        // itself.
        VersionedContentId contentMetaDataId = contentId.getMetaDataVersionId();
        
        try {
            metaData = getMetaDataHome().findByPrimaryKey(contentMetaDataId);
        } catch (FinderException e) {
            // Not existing contentId
            throw new NoSuchEntityException(e);
        }
    }
    
    /**
     * Points components, contentRefs and blobFiles at the right data versions. Without a
     * VersionInfo, all three data versions default to contentId's own version.
     */
    protected void initializeDataStorage(
        VersionInfo myVersionInfo, VersionedContentId copyFromContentId,
        VersionInfo copyFromVersionInfo) throws IOException, SQLException {

        if (myVersionInfo != null) {
            componentsVersion = myVersionInfo.getComponentsVersion();
            contentRefsVersion = myVersionInfo.getContentRefsVersion();
            filesVersion = myVersionInfo.getFilesVersion();
        } else {
            int version = contentId.getVersion();
            filesVersion = version;
            contentRefsVersion = version;
            componentsVersion = version;
        }
        
        // if copyFromContentId != null we want to copy from that version, but
        // only when all data versions equal this version; otherwise the data
        // already referred to by the version info is used.

        boolean copyData = copyFromContentId != null
            && copyFromVersionInfo != null
            && componentsVersion == contentId.getVersion()
            && contentRefsVersion == contentId.getVersion()
            && filesVersion == contentId.getVersion();
        
       // Example: new version 5 copying from version 4, with a VersionInfo whose three data
       // versions are all 5. Then copyData is true and the data is copied from version 4's data
       // versions. If the components version were 3 instead, nothing would be copied, and each
       // store would bind to its recorded version, such as components at 3.
       if (copyData) {
            VersionedContentId oldComponentsId = new VersionedContentId(
                copyFromContentId, copyFromVersionInfo.getComponentsVersion());

            components.newVersion(contentId, oldComponentsId, false);

            VersionedContentId oldContentRefsId = new VersionedContentId(
                copyFromContentId, copyFromVersionInfo.getContentRefsVersion());

            contentRefs.newVersion(contentId, oldContentRefsId, false);

            VersionedContentId oldFilesId = new VersionedContentId(
                copyFromContentId, copyFromVersionInfo.getFilesVersion());
 
            // blobFiles is built with the source files id, in both storage modes, before copyFiles
            // runs; copyFiles may hand it to FilesOnFileService.
            blobFiles = new BlobFiles(dataSource, contentId, oldFilesId);

            if (!useBlobsForFileStorage()) {
                // The returned Files is not kept, so it is closed at once. Later access goes
                // through getFiles.
                copyFiles(dataSource, oldFilesId, contentId).close();
            }
        } else {
            VersionedContentId componentsId = new VersionedContentId(
                contentId, componentsVersion);

            components.setContentId(componentsId);

            VersionedContentId contentRefsId = new VersionedContentId(
                contentId, contentRefsVersion);

            contentRefs.setContentId(contentRefsId);

            VersionedContentId filesId = new VersionedContentId(
                contentId, filesVersion);

            // With no copy, each store binds to its own recorded version of this content, which
            // may be older than contentId's version.
            blobFiles = new BlobFiles(dataSource, filesId);
        }
        
        // The relative-path warning matters only when files go to disk.
        if (!useBlobsForFileStorage()) {
            logIfRelative();
        }
    }

    private void logIfRelative() {
        if (!this.filesServerRootDir.isAbsolute()) {
            logger.log(
                Level.SEVERE, 
                "Dorvavia is currently configured to use a relative path when saving content files to disk. To change this, please set the property 'default.EJBCMServer.fileDataLayerRootDir' in Environment.properties. Then run reconfigure, which will transfer the customized property to the file resources/ejb-configuration.properties inside the cm-server.ear, and re-deploy the cm-server.ear. The relative path currently resolves to '" +
                    this.filesServerRootDir.getAbsolutePath() + "'.");
        }
    }

    /**
     * Clears every per-identity field so a pooled instance keeps no data from its last identity.
     * The shared helpers are re-pointed at the undefined id, not discarded, and the three data
     * versions all get the same negative marker.
     */
    protected void uninitialize() {
        contentId = null;
        filesVersion = -17;
        contentRefsVersion = -17;
        componentsVersion = -17;
        metaData = null;
        components.setContentId(VersionedContentId.UNDEFINED_VERSIONEDCONTENTID);
        contentRefs.setContentId(VersionedContentId.UNDEFINED_VERSIONEDCONTENTID);
        blobFiles = null;
    }

    /**
     * Only checks that the container-supplied key is not symbolic; it does not bind the instance
     * or load any data.
     */
    public void ejbActivate() {
        logger.entering(CLASS, "ejbActivate");

        try {
            VersionedContentId primaryKey =
                (VersionedContentId) ctx.getPrimaryKey();
            if (primaryKey.isSymbolicId()) {
                throw new EJBException(new IllegalArgumentException("Invalid symbolic primary key: "
                    + primaryKey));
            }
        } finally {
            logger.exiting(CLASS, "ejbActivate", contentId);
        }
    }

    /**
     * Releases the identity so the pooled instance can be reused for another key.
     */
    public void ejbPassivate() {
        logger.entering(CLASS, "ejbPassivate", contentId);

        try {
            uninitialize();
        } finally {
            logger.exiting(CLASS, "ejbPassivate");
        }
    }

    /**
     * Deletes this version's data. Each of the three kinds is cleared only when no other version
     * still refers to its data version, since versions can share older data.
     */
    public void ejbRemove() throws RemoveException {
        logger.entering(CLASS, "ejbRemove", contentId);

        try {
            // Removal is allowed only when CMServerBean.removeContentVersion is somewhere on the
            // current call stack; any other path gets a RemoveException.
            if (!hasValidCaller("com.dorvavia.ejb.cm.CMServerBean", 
                "removeContentVersion")) {
                throw new RemoveException("Must call Content.remove(Caller)");
            }

            if (!metaData.isComponentsVersionReferred(componentsVersion)) {
                components.clearAllGroups();
            }
            
            if (!metaData.isContentRefsVersionReferred(contentRefsVersion)) {
                contentRefs.clearAllRefGroups();
            }

            if (!metaData.isFilesVersionReferred(filesVersion)) {
                Files files = getFiles();
                try {
                    // Deletes the whole file tree for filesVersion, starting from the empty
                    // relative path; the Files handle is closed even if the delete fails.
                    files.deleteDirectory("", true);
                } finally {
                    files.close();
                }
            }

            // Persists the cleared groups before the identity is dropped; after uninitialize,
            // store would act on the undefined id.
            store();
            
            uninitialize();
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } catch (IOException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "ejbRemove");
        }
    }

    /**
     * Initializes this instance for the given primary key and sets up
     * its components, content references and files.
     * 
     * @param primaryKey a real VersionedContentId; a symbolic id is rejected
     */
    protected void initializeNonMetaDataBean(VersionedContentId primaryKey)
    {
        try {
            initialize(primaryKey);
            VersionInfo versionInfo = metaData.getVersionInfo(contentId.getVersion(), contentId.getBranch());
            initializeDataStorage(versionInfo, null, null);
            // now: components, contentref and files can be used...
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } catch (IOException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Needs an identity bound by initializeNonMetaDataBean or ejbCreate, since contentId,
     * components, contentRefs and blobFiles all come from it.
     */
    protected void loadFromDataStorage() throws SQLException, IOException {
        // Fail-fast costs one extra query per load, but it reports a version removed elsewhere
        // before any stale data is read.
        if (noSuchEntityFailFast && !contentExists(contentId)) {
            throw new NoSuchEntityException("Content removed: " + contentId);
        }

        components.load();
        contentRefs.load();
        blobFiles.load();
    }

    /**
     * Maps SQLException through SqlExceptionHandler and IOException to a wrapped EJBException,
     * because the container callback cannot declare checked exceptions.
     */
    public void ejbLoad() {
        logger.entering(CLASS, "ejbLoad", contentId);
        
        try {
            loadFromDataStorage();
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } catch (IOException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "ejbLoad");            
        }
    }

    public void ejbStore() {
        store();
    }
    
    /**
     * Persists only components and content references; files are not written here.
     */
    protected void store() {
        logger.entering(CLASS, "ejbStore", contentId);
        
        try {
            components.store();
            contentRefs.store();
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } catch (AttributeIdSynchronizationException e) {
            throw new EJBException(e);
        } finally {
            logger.exiting(CLASS, "ejbStore");            
        }
    }
    
    /**
     * Creates an empty version by delegating with no copy source.
     */
    public VersionedContentId ejbCreate(
        VersionedContentId contentId, Caller caller) throws CreateException {
        return ejbCreate(contentId, null, caller);
    }

    public void ejbPostCreate(VersionedContentId contentId, Caller caller) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "ejbPostCreate", new Object [] {contentId, caller});
        }
        logger.exiting(CLASS, "ejbPostCreate");
    }

    /**
     * Initializes an instance with data from another content version.
     * @param newContentId Id of the new version
     * @param oldContentId Id of the version to copy files and components from.
     *   Optional, may be null.
     * @param caller The creator of this version.
     * @return The primary key of the created instance. Should be the same as
     *   the contentId parameter.
     * @throws CreateException if oldContentId is given but does
     *   not exist.
     */
    public VersionedContentId ejbCreate(VersionedContentId newContentId,
        VersionedContentId oldContentId, Caller caller) throws CreateException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "ejbCreate", 
                new Object [] {newContentId, oldContentId, caller});
        }
        
        try {
            if (newContentId.getVersion() < 0) {
                throw new IllegalArgumentException("version < min version");
            }
            
            initializeNew(newContentId, oldContentId, caller);
            store();
            return contentId;
        } finally {
            logger.exiting(CLASS, "ejbCreate");
        }
    }

    public void ejbPostCreate(
        VersionedContentId newContentId,
        VersionedContentId oldContentId,
        Caller caller) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "ejbPostCreate", 
                new Object [] {newContentId, oldContentId, caller});
        }
        logger.exiting(CLASS, "ejbPostCreate");
    }
    
    /**
     * Finder for one version: a symbolic id is rejected with EJBException, and a version with no
     * VersionInfo row in the database gives ObjectNotFoundException.
     */
    public VersionedContentId ejbFindByPrimaryKey(VersionedContentId contentId)
        throws FinderException {
        logger.entering(CLASS, "ejbFindByPrimaryKey", contentId);
        
        VersionedContentId result = null;

        try {
            if (contentId.isSymbolicId()) {
                throw new EJBException("Can not findByPrimaryKey with a symbolic version " + 
                    contentId);
            }

            if (!contentExists(contentId)) {
                throw new ObjectNotFoundException("No such content version " + contentId);
            }

            result = contentId;

            return result;
        } finally {
            logger.exiting(CLASS, "ejbFindByPrimaryKey", result);            
        }
    }
    
    /**
     * Finds the ids of the content matching the given search expression.
     * 
     * @param searchExpr the search expression
     * @return the matching content ids
     */
    public Collection ejbFindBySearchExpression(SearchExpression searchExpr)
        throws FinderException {
        logger.entering(CLASS, "ejbFindBySearchExpression", searchExpr);

        try {
                ContentId[] contentIds = getCMServer().findContentIdsBySearchExpression(searchExpr, Caller.NOBODY_CALLER);
                
                return Arrays.asList(contentIds);
            } catch (PermissionDeniedException e) {
                throw new EJBException(e);
            } catch (InvalidSessionKeyException e) {
                throw new EJBException(e);
            } finally {
                logger.exiting(CLASS, "ejbFindBySearchExpression");
            }
    }

    /**
     * Checks whether className.methodName appears anywhere on the current call stack. Element 0 is
     * this method and element 1 its direct caller, so the scan starts at 2. Example: for ejbRemove
     * called from CMServerBean.removeContentVersion, that frame sits at index 2 or above, so the
     * result is true.
     */
    protected boolean hasValidCaller(String className,
            String methodName) {
        Throwable throwable = new Throwable();
        
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        
        boolean ok = false;
        
        // We start at stacktrace element 2 to skip this method and its direct caller.
        for (int i = 2; i < stackTrace.length && !ok; i++) {
            StackTraceElement element = stackTrace[i];
            
            if (className.equals(element.getClassName())) {
                if (methodName.equals(element.getMethodName())) {
                    ok = true;
                }
            }
        }

        return ok;
    }

    /**
     * Copies the components forward before the first change in this version. It runs only when the
     * components still belong to an older data version and the meta data is versioned; otherwise
     * writes go straight to the current data.
     */
    protected void updatingComponents() {
        try {
            if (componentsVersion != contentId.getVersion() &&
                !metaData.isUnversioned()) {
    
                VersionedContentId oldComponentsId = new VersionedContentId(
                    contentId, componentsVersion);
    
                // Meta data is moved to the new components version first, so the reference check
                // that follows sees this version already off the old one. The old rows are passed
                // to newVersion along with whether anything still refers to them.
                metaData.updateComponentsVersion(contentId.getVersion());
                components.newVersion(contentId, oldComponentsId, 
                    !metaData.isComponentsVersionReferred(
                        componentsVersion));
    
                // From here on, later setComponent calls see equal versions and skip the copy.
                componentsVersion = contentId.getVersion();
            }
        } catch (SQLException e) {
            logger.logp(Level.WARNING, CLASS, "updatingComponents",
                "While copying components from version " + 
                    componentsVersion + " for " + contentId);
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
               
        }
    }

    /**
     * Same copy-on-write step as updatingComponents, for content reference groups.
     */
    protected void updatingContentRefs() {
        try {
            if (contentRefsVersion != contentId.getVersion() &&
                !metaData.isUnversioned()) {
                    
                VersionedContentId oldContentRefsId = new VersionedContentId(
                    contentId, contentRefsVersion);
        
                metaData.updateContentRefsVersion(contentId.getVersion());
                contentRefs.newVersion(contentId, oldContentRefsId, 
                    !metaData.isContentRefsVersionReferred(
                        contentRefsVersion));
        
                contentRefsVersion = contentId.getVersion();
            }
        } catch (SQLException e) {
            logger.logp(Level.WARNING, CLASS, "updatingContentRefs",
                "While copying references from version " + 
                    contentRefsVersion + " for " + contentId);
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
               
        }
    }
        
    /**
     * Returns a Files handle for the current version, copying the file data forward first when it
     * still belongs to an older data version and the meta data is versioned.
     */
    protected Files updatingFiles() {
        try {
            Files files;
            
            if (filesVersion != contentId.getVersion() &&
                !metaData.isUnversioned()) {

                    // The old handle must be taken before filesVersion changes, because getFiles
                    // builds its directory id from filesVersion.
                    Files oldFiles = getFiles();
                    int oldFilesVersion = filesVersion;
                    VersionedContentId oldFilesId = new VersionedContentId(
                        contentId, oldFilesVersion);
                    filesVersion = contentId.getVersion();
                    
                    metaData.updateFilesVersion(contentId.getVersion());
                    
                    // A new blobFiles is built from the old files id before copyFiles runs, since
                    // FilesOnFileService is given this blobFiles.
                    blobFiles = new BlobFiles(dataSource, contentId, oldFilesId);
                    
                    if (useBlobsForFileStorage()) {
                        files = blobFiles;
                    } else {
                        files = copyFiles(dataSource, 
                            oldFilesId, contentId);
                    }
                    
                    // The old file tree is deleted only when no version still refers to
                    // oldFilesVersion; either way the old handle is closed.
                    if (!metaData.isFilesVersionReferred(oldFilesVersion)) {
                        try {
                            oldFiles.deleteDirectory("", true);
                        } finally {
                            oldFiles.close();
                        }
                    } else {
                        oldFiles.close();
                    }
                } else {
                    files = getFiles();
                }

                return files;
        } catch (RemoteException e) {
            throw new EJBException(e);
        } catch (IOException e) {
            logger.logp(Level.WARNING, CLASS, "updatingFiles",
                "While copying files from version " + 
                    filesVersion + " for " + contentId, e);
            throw new EJBException(e);
        }
    }
    

    /**
     * Lazily looks up and creates the local CM server session in JNDI and caches it until
     * unsetEntityContext. Naming and create failures become EJBException.
     */
    protected CMServerLocal getCMServer() {
        if (cmServer == null) {
            try {
                Context context = new InitialContext();
                Object homeObject =
                    context.lookup("java:comp/env/ejb/CMServerLocal");
                CMServerLocalHome cmServerHome =
                    (CMServerLocalHome) PortableRemoteObject.narrow(
                        homeObject, CMServerLocalHome.class);
                cmServer = cmServerHome.create();
            } catch (CreateException e) {
                throw new EJBException(e);
            } catch (NamingException e) {
                throw new EJBException(e);
            }
        }

        return cmServer;
    }

    /**
     * Lazily looks up and caches the meta data home; a naming failure becomes EJBException.
     */
    protected ContentMetaDataLocalHome getMetaDataHome() throws RemoteException {
        if (metaDataHome == null) {
            try {
                Context context = new InitialContext();
                Object homeObject = context.lookup(
                    "java:comp/env/ejb/ContentMetaDataLocal");
                metaDataHome = (ContentMetaDataLocalHome) 
                    PortableRemoteObject.narrow(
                        homeObject, ContentMetaDataLocalHome.class);
            } catch (NamingException e) {
                throw new EJBException(e);
            }
        }

        return metaDataHome;
    }
    
    /**
     * Keys are normalized with cleanUpKeyString on every read and write, so both sides use the
     * same form of group and component names.
     */
    protected String getComponent(String groupName, String name) {
        try {
            groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
            name = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(name);
            
            return components.getValue(groupName, name);
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * Returns false with no side effects when the value is unchanged, null included, so a no-op
     * write does not create a new components data version.
     */
    protected boolean setComponent(String groupName, String name, 
        String value) throws SQLException {

        groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
        name = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(name);
        
        String oldValue = components.getValue(groupName, name);

        if ((value == null && oldValue == null) || 
            (value != null && value.equals(oldValue))) {
            return false;
        }

        updatingComponents();

        components.setValue(groupName, name, value);
        
        return true;
    }

    /**
     * Returns a map that can be serialized, replacing a ComponentGroup with its serializable map.
     * A missing group gives the immutable empty map, never null.
     */
    protected Map getComponentGroup(String groupName) {
        try {
            groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
            
            Map group = components.getGroup(groupName);
            if (group instanceof ComponentGroup) {
                group = ((ComponentGroup) group).getSerializableMap();
            }
            
            if (group == null) {
                group = Collections.EMPTY_MAP;
            }

            return group;
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * Normalizes every key into a new HashMap; if two keys clean to the same string, the later one
     * in iteration wins. The group is replaced, and a copy triggered, only when the cleaned map
     * differs from the stored group.
     */
    protected void setComponentGroup(
        String groupName, Map newComponents) throws SQLException {

        groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
        
        if (newComponents != null) {
            HashMap cleanedMap = new HashMap();
            
            for (Iterator iterator = newComponents.entrySet().iterator(); 
                iterator.hasNext();) {
                
                Map.Entry entry = (Map.Entry) iterator.next();
                
                cleanedMap.put(
                    GroupNameDataDiff.GroupNameKey.cleanUpKeyString((String) entry.getKey()), 
                    entry.getValue());
            }
            
            newComponents = cleanedMap;
        }

        Map oldComponents = components.getGroup(groupName);
        
        if (!ObjectUtil.equals(newComponents, oldComponents)) {
            updatingComponents();
            components.setGroup(groupName, newComponents, true);
        }
    }

    /**
     * Reads one reference, with the same key normalization as components.
     */
    protected ContentId getContentReference(String groupName, String name) {
        try {
            groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
            name = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(name);
            
            return contentRefs.getRef(groupName, name);
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * Normalizes the reference value before comparing, so different forms of the same id compare
     * equal. An unchanged value returns false without copying the reference data.
     */
    protected boolean setContentReference(String groupName, String name,
        ContentId ref) throws SQLException {

        groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
        name = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(name);

        ref = cleanUpRefValue(ref);
        
        ContentId oldRef = contentRefs.getRef(groupName, name);

        if ((ref == null && oldRef == null) || 
            (ref != null && ref.equals(oldRef))) {
            return false;
        }
        
        updatingContentRefs();
        contentRefs.setRef(groupName, name, ref);
        
        return true;
    }

    /**
     * A missing reference group is returned as the immutable empty map, not null.
     */
    protected Map getContentReferenceGroup(String groupName) {
        try {
            groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
            Map group = contentRefs.getRefGroup(groupName);

            if (group == null) {
                group = Collections.EMPTY_MAP;
            }

            return group;
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * Cleans both keys and values before comparing with the stored group, so the write and the
     * copy happen only on a real change.
     */
    protected void setContentReferenceGroup(String groupName, Map newRefs)
        throws SQLException {
        
        groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
        
        if (newRefs != null) {
            HashMap cleanedMap = new HashMap();
            
            for (Iterator iterator = newRefs.entrySet().iterator(); 
                iterator.hasNext();) {
                
                Map.Entry entry = (Map.Entry) iterator.next();
                
                cleanedMap.put(
                    GroupNameDataDiff.GroupNameKey.cleanUpKeyString((String) entry.getKey()), 
                    cleanUpRefValue(entry.getValue()));
            }
            
            newRefs = cleanedMap;
        }
        
        Map oldRefs = contentRefs.getRefGroup(groupName);
        
        if (!ObjectUtil.equals(newRefs, oldRefs)) {
            updatingContentRefs();
            contentRefs.setRefGroup(groupName, newRefs, true);
        }
    }
        
    /**
     * Converts any accepted reference form into a CM ContentId. Service API ids are mapped by
     * getCMContentId; external ids are resolved through the CM server; a BranchContentId on a
     * non-zero branch becomes its tag id. Anything else is kept only if it is already a ContentId.
     * Null passes through.
     */
    protected ContentId cleanUpRefValue(Object value) {
        if (value != null) {
            if (value instanceof com.dorvavia.service.cm.api.ContentId) {
                value = getCMContentId((com.dorvavia.service.cm.api.ContentId) value);
            } else if (value instanceof ExternalContentId) {
                ExternalContentId ecid = (ExternalContentId) value;
                try {
                    value = getCMServer().
                        findContentIdByExternalId(ecid, null);
                    
                    if (value == null) {
                        throw new EJBException("No content with externalId=" + 
                            ecid.getExternalId());
                    }
                } catch (Exception e) {
                    // The EJBException for a missing external id is rethrown as is, so its message
                    // is not wrapped a second time.
                    if (e instanceof EJBException) {
                        throw (EJBException) e;
                    }
                    throw new EJBException(e);
                }
            } else if (value instanceof BranchContentId &&
                ((BranchContentId) value).getBranch() != 0) {
                value = ((BranchContentId) value).encodeAsTagId();
            } else if (!(value instanceof ContentId)) {
                throw new EJBException("Not a ContentId: " + value);
            } 
        }
        
        return (ContentId) value;
    }

    /**
     * A RealContentId keeps its commit id, cast to int, as the version; any other service id drops
     * to a plain major/minor ContentId.
     */
    protected ContentId getCMContentId(com.dorvavia.service.cm.api.ContentId id) {
        if (id == null) {
            return null;
        } else if (id instanceof RealContentId) {
            RealContentId rid = (RealContentId) id;
            
            return new VersionedContentId(rid.getMajor(), rid.getMinor(),
                    (int)rid.getCommitId());
        } else {
            return new ContentId(id.getMajor(), id.getMinor());
        }
    }


    /**
     * Checks whether a VersionInfo row exists for major, minor and version, with its own
     * connection. Any row at all means true. The connection, statement and result set are handed
     * to JDBCUtil.close whether the query returns or throws.
     */
    private boolean contentExists(VersionedContentId explicitContentId) {
        try {
            Connection connection = dataSource.getConnection();
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            
            try {
                logger.logp(Level.FINE, CLASS, "contentExists", 
                    ContentMetaDataSQL.VERSIONINFO_EXISTS_SQL);
                
                statement = connection.prepareStatement(
                    ContentMetaDataSQL.VERSIONINFO_EXISTS_SQL);
                
                statement.setInt(1, explicitContentId.getMajor());
                statement.setInt(2, explicitContentId.getMinor());
                statement.setInt(3, explicitContentId.getVersion());

                resultSet = statement.executeQuery();

                return resultSet.next();
            } finally {
                JDBCUtil.close(connection, statement, resultSet);
            }
        } catch (SQLException e) {
            throw SqlExceptionHandler.
                 convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * In blob mode it returns the shared blobFiles, not a new handle; otherwise it opens a new,
     * loaded handle for filesVersion.
     */
    protected Files getFiles() throws IOException {
        if (useBlobsForFileStorage()) {
            return blobFiles;
        }

        return getFiles(dataSource, filesVersion);
    }
    
    /**
     * Picks the store by whether the version's directory exists under the plain root. If it does,
     * FilesInternal is used; if not, FilesOnFileService under the "fs" root, backed by blobFiles.
     * The handle is loaded before it is returned.
     */
    public Files getFiles(DataSource dataSource, int filesVersion) throws IOException {
            VersionedContentId filesContentId =
                new VersionedContentId(contentId, filesVersion);

            File oldFilesRootDir = new File(filesServerRootDir, FilesBase.createPath(filesContentId));

            Files result;

            if (oldFilesRootDir.exists()) {
                result = new FilesInternal(filesServerRootDir, filesContentId);
            } else {
                result = new FilesOnFileService(
                    filesServerRootDirFileService, filesContentId, null, blobFiles);
            }

            result.load();
        
            return result;
    }

    /**
     * Builds a loaded Files for target that starts from source's files. Whether the source
     * directory exists under the plain root decides between FilesInternal and FilesOnFileService.
     */
    public Files copyFiles(DataSource dataSource, VersionedContentId source,
        VersionedContentId target)
    throws IOException
    {
        File oldFilesRootDir = new File(filesServerRootDir, FilesBase.createPath(source));

        Files result;

        if (oldFilesRootDir.exists()) {
            result = new FilesInternal(filesServerRootDir, target, source);
        } else {
            result = new FilesOnFileService(
                filesServerRootDirFileService, target, source, blobFiles);
        }
        result.load();
        return result;
    }

}
