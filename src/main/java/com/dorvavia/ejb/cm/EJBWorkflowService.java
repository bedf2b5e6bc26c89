/*
 * Reads and changes the workflow status of content. Each operation resolves content ids to
 * metadata through the bean's content service and finds a WorkflowHandler through the inner
 * WorkflowHandlerGetter, which goes from workflow content to workflow type to handler. It then
 * builds a WorkflowStateStorage bound to an InternalWorkflowService for that metadata. Public
 * operations turn checked failures into CMS exceptions with numeric codes. The write operations
 * lock the content when no lock exists and mark the transaction rollback-only on failure.
 * afterCommit takes a state storage like the one beforeCommit returns for the new version.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.workflow.InternalWorkflowService;
import com.dorvavia.ejb.cm.workflow.WorkflowHandler;
import com.dorvavia.ejb.cm.workflow.WorkflowLocal;
import com.dorvavia.ejb.cm.workflow.WorkflowStateStorage;
import com.dorvavia.ejb.cm.workflow.WorkflowTypeLocal;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.legacy.ContentWorkflowInfo;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowInfo;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/**
 * A workflow operation service.
 */
public class EJBWorkflowService
{
    /**
     * Passed as the source class to every entering and exiting trace call.
     */
    protected static final String CLASS = EJBWorkflowService.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * The shared bean that supplies the content, lock and server services, the session context and
     * the entity homes used below.
     */
    private final CMServiceBean service;
    /**
     * Built once in the constructor around the same bean, so handler lookups see the same services
     * as the rest of this class.
     */
    private final WorkflowHandlerGetter workflowHandlerGetter;

    public EJBWorkflowService(CMServiceBean service)
    {
        this.service = service;
        this.workflowHandlerGetter = new WorkflowHandlerGetter(service);
    }

    /**
     * Fetches the states and actions of a workflow.
     */
    public WorkflowInfo getWorkflowInfo(RealContentId workflowId,
            CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        String methodName = "getWorkflowInfo";
        
        // Only the entering trace is guarded, because building its argument array costs work.
        // Logger.exiting in the finally block logs at FINER as well and is filtered by the logger
        // itself.
        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] { workflowId, subject });
        }

        // Declared outside the try so the finally block can log it and the FinderException branch
        // can return it, still null.
        WorkflowInfo info = null;

        try {
            // A null id yields null, and the finally block still logs the exit.
            if(workflowId == null) {
                return null;
            }

            Caller userCaller = service.getCaller(subject);

            VersionedContentId vid = service.contentService.getVersionedContentId(workflowId);
            // The caller argument is ignored by the getter. Lookup can throw CMSServerException
            // when the workflow has no type.
            WorkflowHandler handler = workflowHandlerGetter.getWorkflowHandler(vid, userCaller);
            
            // A missing handler also yields null instead of an error.
            if(handler == null) {
                return null;
            }

            info = new WorkflowInfo(workflowId, handler.getAllStates(),
                    handler.getAllActions());
            
            return info;
        } catch (FinderException e) {
            return info;
        } catch (RemoteException e) {
            // Remote failures from the handler calls become server error 50000.
            throw new CMSServerException(50000,
                    "Could not access workflow handler: " + e, e);
        } finally {
            logger.exiting(CLASS, methodName, info);
        }

    }

    /**
     * Fetches the workflow info for all valid versions of a content.
     */
    public ContentWorkflowInfo getContentWorkflowInfo(ContentId contentId,
            CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        String methodName = "getContentWorkflowInfo";

        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] { contentId, subject });
        }

        ContentWorkflowInfo info = null;
        
        try {
            if(contentId == null) {
                return null;
            }

            Caller userCaller = service.getCaller(subject);

            // Accepts symbolic or display ids, because the helper first turns them into the pure
            // form.
            ContentMetaDataLocal metaData = getContentMetaData(contentId);

            VersionedContentId workflowId = metaData.getWorkflowId();
            // The real id of the content's workflow is reported unchanged in every version entry.
            RealContentId workflowRid = service.contentService.getRealContentId(
                workflowId);

            com.dorvavia.cm.ContentId id = metaData.getContentId();
            VersionInfo[] versionInfos = metaData.getVersionInfos();
            List versions = new ArrayList();

            // Only versions that the content service considers valid are reported. For example,
            // stored versions 1, 2 and 3 with 2 invalid give an array of two entries, for versions
            // 1 and 3.
            for(int i = 0; i < versionInfos.length; ++i) {
                VersionInfo version = versionInfos[i];

                if(service.contentService.isVersionInfoValid(version)) {
                    int v = version.getVersion();
                    // Each entry is addressed by the caller's content id plus the version number,
                    // while the state lookup uses the internal versioned id.
                    StdRealContentId rid = new StdRealContentId(contentId, v);

                    VersionWorkflowInfo vwi =
                        getVersionWorkflowInfo(metaData, rid,
                            new VersionedContentId(id, v), workflowRid, userCaller);

                    versions.add(vwi);
                }
            }

            info = new ContentWorkflowInfo(contentId, workflowRid,
                    (VersionWorkflowInfo[]) versions.toArray(
                            new VersionWorkflowInfo[versions.size()]));
            
            return info;
        } catch (FinderException e) {
            return info;
        } finally {
            logger.exiting(CLASS, methodName, info);
        }
    }

    /**
     * Fetches the workflow info for a single content version.
     */
    public VersionWorkflowInfo getVersionWorkflowInfo(RealContentId contentId,
            CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        String methodName = "getVersionWorkflowInfo";

        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] { contentId, subject });
        }

        VersionWorkflowInfo info = null;
        
        try {
            if(contentId == null) {
                return null;
            }

            Caller userCaller = service.getCaller(subject);

            // The versioned form picks the version whose state is read. The given id is passed
            // through only as the id reported back.
            VersionedContentId vid = service.contentService.getVersionedContentId(contentId);

            ContentMetaDataLocal metaData = getContentMetaData(contentId);

            VersionedContentId workflowId = metaData.getWorkflowId();
            RealContentId workflowRid = service.contentService.getRealContentId(
                workflowId);

            // Delegates to the private overload, which also maps session, permission and remote
            // failures.
            info = getVersionWorkflowInfo(metaData, contentId, vid, workflowRid, userCaller);
            
            return info;
        } catch (FinderException e) {
            return info;
        } finally {
            logger.exiting(CLASS, methodName, info);
        }
    }

    /**
     * Fetches the content meta data for some content id.
     * @param id the content id. May be symbolic and display notation or normal.
     */
    private ContentMetaDataLocal getContentMetaData(ContentId id)
            throws MinorFinderException {
        // The metadata lookup needs the pure id, so symbolic or display notation is converted
        // first.
        com.dorvavia.cm.ContentId pureId =
            service.contentService.getPureContentId(id);

        return service.contentService.getContentMetaData(pureId);
    }

    /**
     * Fetches the version info for a versions content workflow data.
     */
    private VersionWorkflowInfo getVersionWorkflowInfo(
            ContentMetaDataLocal metaData, RealContentId contentId,
            VersionedContentId vid, RealContentId workflowId, Caller userCaller)
        throws CMSServerException, CMSSecurityException {
        VersionWorkflowInfo info = null;

        try {
            // A version number with no version info means the version does not exist, giving null.
            VersionInfo version = metaData.getVersionInfo(vid.getVersion());

            if(version == null) {
                return null;
            }

            // State and actions each resolve the handler and create a fresh storage on their own,
            // so the handler lookup runs twice per version.
            WorkflowState state = getWorkflowState(metaData, vid, userCaller);
            WorkflowAction[] actions = getWorkflowActions(metaData, vid,
                    userCaller);

            // An unapproved version has no approver and is reported with a null principal string.
            UserId approvedBy = version.getApprovedBy();
            long approvedTime = version.getWorkflowApproved();
            info =
                new VersionWorkflowInfo(contentId, workflowId,
                    approvedBy != null ? approvedBy.getPrincipalIdString() :
                    null, approvedTime, state, actions );
        } catch(FinderException e) {
            // OK
        } catch(InvalidSessionKeyException e) {
            // Invalid sessions and denied permissions are both reported as security error 40100.
            throw new CMSSecurityException(40100,
                e.getMessage(), e);
        } catch(PermissionDeniedException e) {
            throw new CMSSecurityException(40100,
                e.getMessage(), e);
        } catch(RemoteException e) {
            // Remote failures become server error 50000.
            throw new CMSServerException(50000, e.getMessage(),
                e);
        }

        // Null when the version is missing or a FinderException was swallowed above.
        return info;
    }

    /**
     * Fetches the workflow state for a content.
     */
    private WorkflowState getWorkflowState(ContentMetaDataLocal metaData,
            VersionedContentId contentVersion, Caller userCaller)
        throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException, FinderException
    {
        // Uses the content's own workflow id, or the metadata's default handler when that id is
        // null.
        WorkflowHandler workflowHandler = workflowHandlerGetter
                .getWorkflowHandlerForContent(metaData);
        // Binds the storage to this content's metadata and the CM server, so state reads and
        // writes go through them.
        InternalWorkflowService iws =
            new InternalWorkflowService(metaData, service.cmServer);

        WorkflowStateStorage storage =
            workflowHandler.createStateStorage(iws, contentVersion, userCaller);

        // Reads the state for this exact version and caller.
        return storage.getState();
    }

    /**
     * Fetches the currently available actions for a content.
     */
    private WorkflowAction[] getWorkflowActions(
        ContentMetaDataLocal metaData,
        VersionedContentId contentVersion,
        Caller userCaller) throws RemoteException, FinderException, PermissionDeniedException, InvalidSessionKeyException {

        WorkflowHandler workflowHandler =
            workflowHandlerGetter.getWorkflowHandlerForContent(metaData);
        InternalWorkflowService iws =
            new InternalWorkflowService(metaData, service.cmServer);
        WorkflowStateStorage storage =
            workflowHandler.createStateStorage(iws, contentVersion, userCaller);

        // The handler derives the available actions from the current stored state.
        return workflowHandler.getActions(storage);
    }

    /**
     * Non-static inner class. translateSymbolicContentId reads the outer service field, while the
     * other methods use cmService, and both hold the same bean.
     */
    final class WorkflowHandlerGetter
    {
        private CMServiceBean cmService;
        
        WorkflowHandlerGetter(CMServiceBean service)
        {
            this.cmService = service;
        }
        
        /**
         * Fetches the workflow handler for a content.
         */
        WorkflowHandler getWorkflowHandlerForContent(
                ContentMetaDataLocal contentMetaData) throws FinderException
        {
            // May be null, which the next method treats as the content having no explicit
            // workflow.
            VersionedContentId workflowId = contentMetaData.getWorkflowId();

            return getWorkflowHandlerForContentWithWorkflowId(contentMetaData,
                    workflowId);
        }

        /**
         * Fetches the workflow handler for a content.
         * 
         * Use this when the content's workflow ID does not correspond to the
         * workflow that is meant to be used, so that it can be set in a later
         * stage or the workflow currently set is no longer valid (deleted).
         */
        WorkflowHandler getWorkflowHandlerForContentWithWorkflowId(
                ContentMetaDataLocal contentMetaData,
                VersionedContentId workflowId) throws FinderException
        {
            WorkflowHandler workflowHandler = null;

            // With no workflow id, the metadata's default handler is used and no workflow content
            // is looked up.
            if(workflowId == null) {
                workflowHandler = contentMetaData.getDefaultWorkflowHandler();
            } else {
                // LATEST is translated to the latest committed version.
                VersionedContentId vcid = workflowId;

                // An undefined version means the latest, which is replaced by the latest committed
                // version before the lookup.
                if(vcid.getVersion() == VersionedContentId.UNDEFINED_VERSION) {
                    vcid = vcid.getLatestCommittedVersionId();
                }

                workflowHandler = getWorkflowHandler(vcid);
            }

            return workflowHandler;
        }

        /**
         * Fetches the workflow handler for a workflow content id.
         */
        WorkflowHandler getWorkflowHandler(
            VersionedContentId workflowId,
            Caller caller/* not needed*/ ) throws FinderException, MinorFinderException
        {
            // Overload kept for callers that pass a caller. The caller is not used.
            return getWorkflowHandler(workflowId);
        }

        WorkflowHandler getWorkflowHandler(VersionedContentId workflowId)
                throws FinderException, MinorFinderException, CMSServerException
        {
            // Resolution runs workflow content, then its workflow type id, then the type content,
            // then the handler the type provides.
            com.dorvavia.cm.ContentId workflowTypeId = getWorkflowTypeId(workflowId);

            // A workflow whose type id is null cannot produce a handler and is reported as server
            // error 50000.
            if(workflowTypeId == null) {
                throw new CMSServerException(50000,
                    "No workflow type set");
            }

            // The type id goes through resolveId against the type's own metadata, so a symbolic
            // type version becomes a real one.
            ContentMetaDataLocal workflowTypeMetaData = cmService.contentService
                .getContentMetaData(workflowTypeId);
            workflowTypeMetaData.lockToTx();
            VersionedContentId realWorkflowTypeId = resolveId(workflowTypeId,
                workflowTypeMetaData);

            WorkflowTypeLocal workflowType = getWorkflowTypeContent(realWorkflowTypeId);
            return workflowType.getWorkflowHandler();
        }

        private com.dorvavia.cm.ContentId getWorkflowTypeId(
                VersionedContentId workflowId) throws MinorFinderException,
                FinderException
        {
            ContentMetaDataLocal workflowMetaData = cmService.contentService
                .getContentMetaData(workflowId);
            workflowMetaData.lockToTx();
            VersionedContentId realId = resolveId(workflowId, workflowMetaData);

            WorkflowLocal workflow = getWorkflowContent(realId);

            // May be null. getWorkflowHandler checks for this.
            return workflow.getWorkflowTypeId();
        }

        /**
         * Resolves a content id to a real version.
         */
        private VersionedContentId resolveId(com.dorvavia.cm.ContentId id,
                ContentMetaDataLocal metaData)
        {
            // Example: version 3 passes both checks unchanged and gives (id, 3). An undefined
            // version first becomes the latest committed version number.
            int version = id.getVersion();

            if(version == VersionedContentId.UNDEFINED_VERSION) {
                version = id.getLatestCommittedVersionId().getVersion();
            }

            // Any other negative version except META_DATA_VERSION is symbolic and is translated
            // through the metadata with 0 as the second argument.
            if(version < 0 && version != VersionedContentId.META_DATA_VERSION) {
                version = metaData.translateSymbolicVersion(version,
                    0);
            }

            VersionedContentId resolved = new VersionedContentId(id, version);

            // If translation still leaves a symbolic id, an unchecked IllegalStateException is
            // thrown, which the public methods do not map to a CMS exception.
            if(resolved.isSymbolicId()) {
                throw new IllegalStateException("Could not resolve " + id + " to" +
                    " a real id " + resolved);
            }

            return resolved;
        }

        private WorkflowTypeLocal getWorkflowTypeContent(VersionedContentId vid)
                throws FinderException
        {
            logger.entering(CLASS, "getWorkflowTypeContent", vid);

            try {
                // The id is resolved again against freshly loaded metadata. An id that resolveId
                // already made real has a non-negative version and comes back unchanged.
                vid = translateSymbolicContentId(vid);

                // An entity that does not exist makes findByPrimaryKey throw FinderException,
                // which propagates to the public method.
                return cmService.workflowTypeHome.findByPrimaryKey(vid);
            } finally {
                logger.exiting(CLASS, "getWorkflowTypeContent");
            }
        }

        private WorkflowLocal getWorkflowContent(VersionedContentId vid) throws FinderException
        {
            logger.entering(CLASS, "getWorkflowContent", vid);

            try {
                vid = translateSymbolicContentId(vid);

                // Same lookup pattern as for workflow types, against the workflow home.
                return cmService.workflowHome.findByPrimaryKey(vid);
            } finally {
                logger.exiting(CLASS, "getWorkflowContent");
            }
        }

        private VersionedContentId translateSymbolicContentId(VersionedContentId vid) throws FinderException
        {
            // Loads the metadata of the id itself, so the version is translated against that
            // content's own versions.
            return resolveId(
                vid,
                service.contentService.getContentMetaData(vid));
        }

    }
    
    /**
     * Runs the workflow handler's before-commit step and returns the state storage.
     */
    WorkflowStateStorage beforeCommit(ContentMetaDataLocal metaData,
            VersionedContentId newContentId, Caller userCaller) throws RemoteException, FinderException,
            LockException, PermissionDeniedException, InvalidSessionKeyException
    {
        // The handler comes from the content's current workflow id or its default.
        WorkflowHandler workflowHandler = 
            workflowHandlerGetter.getWorkflowHandlerForContent(metaData);

        InternalWorkflowService iws =
            new InternalWorkflowService(metaData, service.cmServer);

        // The storage is built for the new version id, not for the last committed version.
        WorkflowStateStorage storage =
            workflowHandler.createStateStorage(iws, newContentId, userCaller);

        // The handler's before-commit step works on this storage. It is returned so afterCommit
        // can reuse the same storage.
        workflowHandler.beforeCommit(storage);

        return storage;
    }
    
    /**
     * Saves the approval if the committed version became approved.
     */
    void afterCommit(
        WorkflowStateStorage storage,
        ContentMetaDataLocal metaData,
        VersionedContentId newId,
        Caller userCaller) throws RemoteException, LockException, PermissionDeniedException, InvalidSessionKeyException, FinderException
    {
        // updateTags reports whether the committed version is approved as a result of the commit.
        boolean isApprovedNow = storage.updateTags();

        // Only a version that has just become approved is recorded. Otherwise the metadata is not
        // touched here.
        if(isApprovedNow) {
            metaData.saveWorkflowAction(isApprovedNow, false, newId,
                userCaller);
        }
    }

    /**
     * Sets the workflow of a content.
     */
    public void setContentWorkflowId(RealContentId contentId,
            RealContentId workflowId, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException,
            CMSNotFoundException
    {
        String methodName = "setContentWorkflowId";

        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] { contentId,
                    workflowId, subject });
        }

        try {
            // Only the content id is checked. A null workflow id goes to the content service as
            // is.
            service.assertNotNull(contentId,
                "Can not contentWorkflowId on null id");

            Caller userCaller = service.getCaller(subject);

            VersionedContentId workflowVid = service.contentService
                .getVersionedContentId(workflowId);
            VersionedContentId contentVersion = service.contentService
                .getVersionedContentId(contentId);
            ContentMetaDataLocal metaData = getContentMetaData(contentId);

            // If any lock already exists the call proceeds under it. Otherwise it takes a lock for
            // this call and releases it at the end.
            LockInfo lockInfo = service.lockService.getLock(contentId, subject);
            boolean unlock = false;

            if(lockInfo == null) {
                service.lockService.lock(new ContentId[] { contentId }, 0L,
                        subject);
                unlock = true;
            }

            // set the workflow on the metadata.
            metaData.setWorkflowId(workflowVid, contentVersion, userCaller);

            // Fetch workflow handler based on the workflow id we are explicitly
            // setting, not the one the metadata is maybe set to (it may be
            // changed later).
            WorkflowHandler workflowHandler = workflowHandlerGetter
                .getWorkflowHandlerForContentWithWorkflowId(metaData,
                    workflowVid);

            // The storage uses the handler of the newly assigned workflow, so the state written
            // below belongs to that workflow.
            InternalWorkflowService iws = new InternalWorkflowService(metaData,
                    service.cmServer);

            WorkflowStateStorage storage = workflowHandler.createStateStorage(
                    iws, contentVersion, userCaller);

            // Assigning a workflow resets this version's state to the new workflow's initial
            // state.
            storage.setState(workflowHandler.getInitialState());

            // Releases the lock only when this call took it, leaving a lock held before the call
            // in place.
            if(unlock) {
                service.lockService.unlock(new ContentId[] { contentId },
                        subject);
            }
        } catch (FinderException e) {
            // Each failure marks the transaction rollback-only, so the metadata change and the
            // state write are undone together. Not found maps to 40400, lock conflicts to 40902
            // with the lock info, security to 40100 and remote failures to 50000.
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40400,
                    e.getMessage(), e);
        } catch (LockException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40902,
                    LockInfoConverter.convertLockInfo(e.getLockInfo()),
                    e.getMessage(), e);
        } catch (InvalidSessionKeyException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                    e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                    e.getMessage(), e);
        } catch (RemoteException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSServerException(50000,
                    e.getMessage(), e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }
    
    /**
     * Executes an action targeted towards a content.
     */
    public void doContentWorkflowAction(RealContentId contentId,
            WorkflowAction action, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException,
            CMSNotFoundException
    {
        String methodName = "doContentWorkflowAction";

        if(logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] { contentId, action,
                    subject });
        }

        try {
            service.assertNotNull(contentId,
                "Can not doContentWorkflowAction on null id");
            Caller userCaller = service.getCaller(subject);

            VersionedContentId contentVersion = service.contentService
                .getVersionedContentId(contentId);

            ContentMetaDataLocal metaData = getContentMetaData(contentId);

            // Actions may only target a version that exists and is committed.
            VersionInfo vi = metaData.getVersionInfo(contentVersion
                .getVersion());

            // Otherwise the transaction is marked rollback-only and not-found code 40450 is
            // raised, before any lock is taken.
            if(vi == null || !vi.isCommitted()) {
                service.sessionContext.setRollbackOnly();
                throw new CMSNotFoundException(40450);
            }

            // Same locking rule as setContentWorkflowId: an existing lock is used, and otherwise a
            // temporary lock is taken.
            LockInfo li = service.lockService.getLock(contentId, subject);

            boolean unlock = false;

            if(li == null) {
                service.lockService.lock(new ContentId[] { contentId }, 0L,
                        subject);
                unlock = true;
            }

            // The handler comes from the workflow currently stored on the metadata, unlike
            // setContentWorkflowId, which uses the id it is given.
            WorkflowHandler workflowHandler =
                workflowHandlerGetter.getWorkflowHandlerForContent(metaData);


            InternalWorkflowService iws = new InternalWorkflowService(metaData, service.cmServer);

            WorkflowStateStorage storage = workflowHandler
                .createStateStorage(iws, contentVersion, userCaller);

            // The handler applies the action to the stored state of this version.
            workflowHandler.doAction(action, storage);

            // The approval result of updateTags is saved together with the action, whether or not
            // the version became approved.
            metaData.saveWorkflowAction(storage.updateTags(), true, contentVersion, userCaller);

            // Releases only a lock this call acquired.
            if(unlock) {
                service.lockService.unlock(new ContentId[] { contentId },
                        subject);
            }
        } catch (FinderException e) {
            // Same error mapping and rollback as setContentWorkflowId, so a failed action leaves
            // neither the state change nor the saved action.
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40400,
                    e.getMessage(), e);
        } catch (LockException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40902,
                LockInfoConverter.convertLockInfo(e.getLockInfo()), e
                    .getMessage(), e);
        } catch (InvalidSessionKeyException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        } catch (PermissionDeniedException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        } catch (RemoteException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSServerException(50000, e
                    .getMessage(), e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }
}
