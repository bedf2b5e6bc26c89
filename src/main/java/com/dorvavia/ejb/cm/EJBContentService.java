/*
 * Adapts a content-management API built on ContentId, ContentTransfer and CMSubject onto an
 * EJB-backed content server reached through the shared CMServiceBean field. Reads resolve a view
 * and optional view time to one concrete version with resolveId, then assemble a
 * StdContentTransfer whose parts are chosen by a ContentTransferFilter. Writes go through commit:
 * it creates or reuses a locked version via createContent, saves the command and copies its files,
 * runs the workflow hooks around content.commit, then prunes old versions. Metadata is locked to
 * the transaction before it is changed. Checked EJB, lock and session failures are turned into CMS
 * exceptions with numeric status codes, and on the write paths the session context is marked
 * rollback-only first.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.ejb.cm.workflow.WorkflowStateStorage;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSNotImplementedException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class EJBContentService 
{
	/**
	 * Class name passed as the source class to every entering, exiting and logp call, so log
	 * records from all overloads group under one name.
	 */
	protected static final String CLASS = EJBContentService.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * resolveId divides a view time by this before comparing it with version numbers, so a
	 * viewTime of 7999 becomes 7 and matches versions up to 7.
	 */
	public static final long TIME_TRUNC = 1000;

	/**
	 * Backing CM service bean.
	 */
	protected CMServiceBean service;

	/**
	 * Create a content service on top of the cmserver impl.
	 */
	public EJBContentService(CMServiceBean service)
	{
		this.service = service;
	}

	/**
	 * Creates a new version that stays locked for the given caller or for one who held the old
	 * version's lock. When oldVersion is given, its metadata is locked to the transaction and the
	 * caller's existing lock is recorded before anything is created. Unversioned content forces
	 * UNVERSIONED_VERSION whatever versionCmd was. After creation the lock taken during creation
	 * is dropped and re-taken for the caller. Each checked failure marks the transaction
	 * rollback-only and is rethrown as a CMS exception; MinorFinderException is handled ahead of
	 * FinderException and maps to 40402 instead of 40400.
	 */
	protected VersionedContentId createContent(
		int major,
		int minor,
		int versionCmd,
		RealContentId oldVersion,
		ContentId securityParent, 
		int versionInfoHistory,
		boolean keepLocked,
		Caller caller)
	throws CMSSecurityException, CMSNotFoundException, CMSConflictException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "createContent", new Object[] { new Integer(major), new Integer(minor), new Integer(versionCmd), oldVersion, securityParent, Boolean.valueOf(keepLocked), caller });
		}
		VersionedContentId newId = null;
		boolean wasLocked = false;

		try {
			// The security parent is converted with UNDEFINED_VERSION, while the old version keeps
			// its commit id as the version.
			VersionedContentId securityParentId = getVersionedContentId(securityParent);
			VersionedContentId oldVersionId = getVersionedContentId(oldVersion);

			ContentMetaDataLocal metaData = null;

			if (oldVersionId != null) {
				metaData = getContentMetaData(oldVersionId);
				// The metadata is held by the transaction before its lock state is read, so the
				// wasLocked flag and the later unlock and relock act on the same locked row.
				metaData.lockToTx();
				wasLocked = metaData.isLocked(caller);
				// Unversioned content cannot receive a new numbered version, so the caller's
				// version command is overridden here.
				if (metaData.isUnversioned()) {
					versionCmd = VersionedContentId.UNVERSIONED_VERSION;
				}
			}

			newId = new VersionedContentId(major, minor, versionCmd);
			// The server returns the id it actually assigned, and that replaces the requested id
			// both for the metadata lookup and for the return value.
			newId = service.cmServer.createLockedContent(newId, oldVersionId, securityParentId, caller);

			// Metadata for the new id is looked up and locked only when no old version supplied it
			// already.
			if (metaData == null) {
				metaData = getContentMetaData(newId);
				metaData.lockToTx();
			}

			// Zero leaves the stored maximum unchanged; any other hint replaces it.
			if (versionInfoHistory != 0) {
				metaData.setMaxVersions(versionInfoHistory);
			}

			// The creation lock is always released, then re-taken with the caller as owner when
			// keepLocked is set or the caller held the old version's lock, so an existing lock of
			// the caller carries over to the new version.
			metaData.unlock();

			if (keepLocked || wasLocked) {
				metaData.lock(0L, caller);
			}
			
			return newId;
		} catch (LockException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40902, LockInfoConverter.convertLockInfo(ex.getLockInfo()), ex.getMessage(), ex);
		} catch (MinorFinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40402, "Could not create content: " + ex, ex);
		} catch (FinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40400, "Could not create content: " + ex, ex);
		} catch (DuplicateKeyException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40902, "Could not create content: " + ex, ex);
		} catch (CreateException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSServerException(50000, "Could not create content: " + ex, ex);
		} catch (InvalidSessionKeyException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		} catch (PermissionDeniedException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "createContent", newId);
			}
		}
	}

	/**
	 * Retrieves content by id, resolved in the given view and at the given view time.
	 * 
	 * @throws CMSSecurityException
	 */
	public ContentTransfer getContent(
		ContentId contentId, 
		int viewId,
		long viewTime, 
		ContentTransferFilter filter,
		CMSubject caller) 
	throws CMSSecurityException 
	{
		// A null id yields null rather than a not-found transfer; an unsupported view id throws
		// from assertViewId before any lookup.
		if (contentId == null) {
			return null;
		}
		
		assertViewId(viewId);
		
		ContentTransfer contentTransfer = null;

		try {
			// The version part of the id is dropped so that the view and view time alone choose
			// the version.
			com.dorvavia.cm.ContentId pureId = getPureContentId(contentId);
			VersionedContentId vid = resolveId(pureId, viewId, viewTime);
			contentTransfer = getContent(vid, contentId, filter, caller);
		}
		catch (MinorFinderException ex) {
			// Lookup failures do not propagate: they become a not-found transfer with no id,
			// status 40402 for a missing minor and 40400 otherwise.
			contentTransfer = getNotFoundTransfer(null, 40402);
		} catch (FinderException ex) {
			contentTransfer = getNotFoundTransfer(null, 40400);
		}

		return contentTransfer;
	}

	/**
	 * Reads an exact version: the commit id of contentId is used as the version, with no view
	 * resolution.
	 */
	public ContentTransfer getContent(
		RealContentId contentId,
		ContentTransferFilter filter, 
		CMSubject caller) 
	throws CMSSecurityException 
	{
		if (contentId == null) {
			return null;
		}

		VersionedContentId vid = getVersionedContentId(contentId);
		return getContent(vid, contentId, filter, caller);
	}

	/**
	 * Commits a ContentTransferCommand and returns the stored result as a transfer built with
	 * unsafe set. Without a pre-allocated id a new version is created, starting from the command's
	 * real id when the command code is 3 and as unversioned when it is 2. With a pre-allocated id
	 * that version is reused and locked for the caller. Every failure marks the transaction
	 * rollback-only and becomes a CMS exception carrying newId in the message where one exists.
	 */
	public ContentTransfer commit(
		ContentTransferCommand cmd, 
		ContentTransferFilter filter, 
		CMSubject caller) 
	throws CMSSecurityException, CMSNotFoundException, CMSConflictException 
	{
	    service.assertNotNull(cmd, "Can not commit a null command");
	    
		VersionedContentId newId = null;

		try {
			ContentTransfer contentTransfer = null;
			Caller userCaller = getCaller(caller);

			int cmdCode = cmd.getCommand();
			ContentId securityParent = cmd.getSecurityId();
			int major = cmd.getMajor();
			boolean keepLocked = cmd.getKeepLock();
			boolean wasLocked = false;
			getVersionedContentId(securityParent);
			RealContentId preAllocated = null;
				
			ContentLocal content = null;

			ContentMetaDataLocal metaData = null;

			preAllocated = cmd.getPreAllocatedId();
			
			if (preAllocated == null) {
				VersionedContentId oldVersion = null;
				int versionCmd = VersionedContentId.NEW_VERSION;
				// This minor value is passed on unchanged to createContent unless command code 3
				// replaces it with the old version's minor.
				int minor = -2;

				// For code 3 the old version's metadata is locked to the transaction here, and the
				// caller's lock state is recorded before createContent runs.
				if (cmdCode == 3) {
					RealContentId rid = cmd.getContentData().getRealContentId();
					oldVersion = getVersionedContentId(rid);
					metaData = getContentMetaData(oldVersion);
					metaData.lockToTx();
					wasLocked = metaData.isLocked(userCaller);
					minor = oldVersion.getMinor();
				} else if (cmdCode == 2) {
					versionCmd = VersionedContentId.UNVERSIONED_VERSION;
				}

				// keepLocked is always true here, so the new version stays locked for the caller
				// while save and the workflow hooks run.
				newId =
					createContent(
						major,
						minor,
						versionCmd,
						cmd.getContentData().getRealContentId(),
						securityParent,
						cmd.getMaxVersionInfoHistoryHint(),
						true,
						userCaller);

				// Only set when command code 3 looked it up already; otherwise the new version's
				// metadata is fetched here.
				if (metaData == null) {
					metaData = getContentMetaData(newId);
				}

				content = getContent(newId);
			}

			else {
				// The pre-allocated path skips createContent, so metadata and content are locked
				// directly, the content with the caller as owner.
				newId = getVersionedContentId(preAllocated);
				metaData = getContentMetaData(newId);
				metaData.lockToTx();
				wasLocked = metaData.isLocked(userCaller);
				content = getContent(newId);
				content.lock(0L, userCaller);
			}
			
			// Optimistic check, run only for code 3 when the caller did not already hold the lock:
			// the command's latest committed id must match the metadata's latest committed version
			// on view 0. For example, a command based on commit 4 while the metadata reports 5
			// fails with 40901.
			if (cmdCode == 3 && !wasLocked) {
				assertUpdateCommit(cmd, metaData);
			}

			// Writes the command into the content and copies any files it refers to from other
			// content before the commit.
			save(cmd, content, caller);

			// The storage returned here is handed to afterCommit, so beforeCommit must run before
			// content.commit and afterCommit after it, with the metadata locked by the caller in
			// between.
			WorkflowStateStorage storage = service.workflowService.beforeCommit(metaData, newId, userCaller);
			
			content.commit(userCaller);

			metaData.lock(0L, userCaller);

			service.workflowService.afterCommit(storage, metaData, newId, userCaller);
			
			// The metadata lock is released before pruning, and re-taken afterwards only when the
			// command asked to keep it.
			metaData.unlock(userCaller);
			removeOldVersionsIfNecessary(metaData, userCaller);
			
			if (keepLocked) {
				metaData.lock(0L, userCaller);
			}

			// unsafe is true so a version whose committed time is still -1 is not rejected; any
			// non-ok status is turned into an exception below.
			contentTransfer = getContent(content, metaData, filter, caller, true);

			if (!StatusCode.isOk(contentTransfer.getStatusCode())) {
				service.sessionContext.setRollbackOnly();
				throw new CMSNotFoundException(40400, "Could not create content");
			}

			return contentTransfer;
		} catch (LdapAttributeInconcistencyException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40901, ex.getMessage());
		} catch (LockException ex) {
			service.sessionContext.setRollbackOnly();
			String msg = "Could not commit " + newId + ": " + ex.getMessage();
			if (ex.getLockInfo() != null)
				msg = msg + ". Lock conflict on " + ex.getLockInfo();

			throw new CMSConflictException(40902, LockInfoConverter.convertLockInfo(ex.getLockInfo()), msg, ex);
		} catch (MinorFinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40402, "Could not create content " + newId + ": " + ex, ex);
		} catch (IOException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSServerException(50000, "Could not commit " + newId + ": " + ex.getMessage(), ex);
		} catch (FinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40400, "Could not create content " + newId + ": " + ex, ex);
		} catch (InvalidSessionKeyException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		} catch (PermissionDeniedConflictException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40900, ex.getMessage(), ex);
		} catch (PermissionDeniedException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		}
	}

    /**
     * Removes each version the metadata lists for removal, given as Integer values, through the
     * content server. A RuntimeException always propagates. Other failures are only logged, and
     * the version dropped from the list, while the transaction is not yet rollback-only; once it
     * is, FinderException, LockException, PermissionDeniedException and InvalidSessionKeyException
     * are rethrown as they are and anything else is wrapped in EJBException.
     */
    private void removeOldVersionsIfNecessary(ContentMetaDataLocal metaData,
            Caller userCaller) throws FinderException, LockException,
            PermissionDeniedException, InvalidSessionKeyException {
        List toBeRemoved = metaData.getOldVersionsToRemove(userCaller);

        VersionedContentId contentId = metaData.getContentId();

        for (Iterator iterator = toBeRemoved.iterator(); iterator.hasNext();) {
        	int version = ((Integer) iterator.next()).intValue();
            // Each listed number is turned into an id for the same content with that version.
            VersionedContentId vcid = contentId.getOtherVersionId(version);
            
            try {
                service.cmServer.removeContentVersion(vcid, userCaller);
            }
            catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }

                // Whether the error may be ignored depends on the transaction state at this point,
                // not on the exception type.
                if (!service.sessionContext.getRollbackOnly()) {
                    logger.logp(Level.WARNING, CLASS, "removeOldVersionsIfNecessary", "Failed to remove " + vcid, e);
                    
                    // Drop this version from the list and carry on with the rest.
                    iterator.remove();
                }
            	else if (e instanceof FinderException) {
            		throw (FinderException) e;
            	}
            	else if (e instanceof LockException) {
            		throw (LockException) e;
            	}
            	else if (e instanceof PermissionDeniedException) {
            		throw (PermissionDeniedException) e;
            	}
            	else if (e instanceof InvalidSessionKeyException) {
            		throw (InvalidSessionKeyException) e;
            	}
            	else {
            		throw new EJBException(e);
            	}
            }
        }
    }

	/**
	 * Throws a 40901 conflict, after marking the transaction rollback-only, when the commit id in
	 * the command differs from the latest committed version on view 0.
	 */
	protected void assertUpdateCommit(
		ContentTransferCommand cmd,
		ContentMetaDataLocal metaData)
		throws CMSConflictException {

		RealContentId rid = cmd.getLatestCommittedId();
		int version = metaData.getLatestCommittedVersion(0);
		if (version != rid.getCommitId()) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(
				40901,
				"LatestCommitted in command "
					+ rid
					+ " is not latest on MAIN"
					+ " branch, latest is "
					+ version);
		}

	}

	/**
	 * Saves the command into the content, then copies each file named in the collection that
	 * content.save returns into this content at the same relative path. Unparsable URIs and files
	 * already belonging to this content are skipped. A missing source file is only logged.
	 * Security and conflict errors mark the transaction rollback-only; a bad URI becomes a server
	 * error with status 50000.
	 */
	protected void save(
		ContentTransferCommand cmd,
		ContentLocal content,
		CMSubject subject)
			throws
			LockException,
			InvalidSessionKeyException,
			PermissionDeniedException,
			IOException,
			CMSSecurityException, CMSConflictException
	{

		Caller userCaller = getCaller(subject);

		Collection filesToCopy = content.save(cmd, userCaller);

		Iterator iterator = filesToCopy.iterator();

		boolean debug = logger.isLoggable(Level.FINE);

		// The target real id comes from the command's content data and is used both for the skip
		// check and as the owner of the copied files.
		RealContentId rcid = cmd.getContentData() != null ? cmd.getContentData().getRealContentId() : null;
		
		try {
			while (iterator.hasNext()) {
	
				String uriStr = (String) iterator.next();
	
				// The file service turns the stored string into a URI, which is then parsed to
				// find the owning content and the file path.
				URI srcUri = service.fileService.getUri(uriStr);
	
				ContentFileIdentifier cfi = ServiceLegacyUtil.parseURI(service.idFactory, srcUri);
	
				if (cfi == null) {
					logger.warning("Unparsable file URI: " + srcUri);
					continue;
				}
	
				// Do not copy from the same content.
				if (rcid.equals(cfi.getRealContentId())) {
					continue;
				}
	
				FileInfo fileInfo = service.fileService.getFileInfo(uriStr, subject);
				// Both the file info and the bytes are needed: the bytes are uploaded and the info
				// supplies the MIME type.
				byte[] data = service.fileService.getFile(uriStr, subject);
	
				if (fileInfo != null && data != null) {
					// Only the owner changes: a file at path images/a.png under another content is
					// uploaded to images/a.png under rcid, using the scheme, host and path of the
					// built URI.
					URI targetUri = ServiceLegacyUtil.createURI(rcid, cfi.getPath());
					
					FileInfo uploaded = service.fileService.uploadFile(targetUri.getScheme(), targetUri.getHost(), targetUri.getPath(), data, fileInfo.getMimeType(), subject);
					
					if (debug) {
						logger.fine("Copied file "
								+ uriStr
								+ " to "
								+ uploaded.getURI());
					}
				} else {
					logger.warning("Could not copy non-existing file " + uriStr);
				}
			}
		} catch (CMSSecurityException e) {
			service.sessionContext.setRollbackOnly();
			throw e;
		} catch (CMSConflictException e) {
			service.sessionContext.setRollbackOnly();
			throw e;
		} catch (URISyntaxException e) {
			throw new CMSServerException(50000, e.getMessage(), e);
		}
	}

	/**
	 * Removes every version of the content's major and minor after locking its metadata to the
	 * transaction. The server returns the affected version ids; only those with a version of zero
	 * or more are returned, because getRealContentId throws 50100 for negative, symbolic versions.
	 * A RemoveException maps to 40903, and every failure marks the transaction rollback-only.
	 */
	public RealContentId[] removeContent(
		ContentId contentId,
		CMSubject caller)
		throws CMSSecurityException, CMSNotFoundException, CMSConflictException
	{
		service.assertNotNull(contentId, "Can not remove a null id");
		
		try {
			com.dorvavia.cm.ContentId pureId = getPureContentId(contentId);
			ContentMetaDataLocal metaData = getContentMetaData(pureId);
			metaData.lockToTx();

			Caller userCaller = getCaller(caller);
			VersionedContentId[] vids =
				service.cmServer.removeContent(pureId, userCaller);

			List reals = new ArrayList();

			for (int i = 0; i < vids.length; i++) {
				if (vids[i].getVersion() >= 0) {
					reals.add(getRealContentId(vids[i]));
				}
			}

			return (RealContentId[]) reals.toArray(new RealContentId[reals.size()]);
		} catch (MinorFinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40402, ex.getMessage(), ex);
		} catch (FinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40400, ex.getMessage(), ex);
		} catch (RemoveException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40903, ex.getMessage(), ex);
		} catch (LockException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40902, LockInfoConverter.convertLockInfo(ex.getLockInfo()), ex.getMessage(), ex);
		} catch (InvalidSessionKeyException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		} catch (PermissionDeniedException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		}
	}

	/**
	 * Removes one exact version after locking the content's metadata to the transaction, with the
	 * same error mapping as removeContent.
	 */
	public void removeContentVersion(
		RealContentId rid,
		CMSubject caller)
		throws CMSSecurityException, CMSNotFoundException, CMSConflictException
	{

		service.assertNotNull(rid, "Can not remove a null version");
		
		try {
			Caller userCaller = getCaller(caller);
			VersionedContentId vid = getVersionedContentId(rid);

            ContentMetaDataLocal metaData = getContentMetaData(vid);
            metaData.lockToTx();
            
			service.cmServer.removeContentVersion(vid, userCaller);
		} catch (MinorFinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40402, ex.getMessage(), ex);
		} catch (FinderException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSNotFoundException(40400, ex.getMessage(), ex);
		} catch (RemoveException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40903, ex.getMessage(), ex);
		} catch (LockException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSConflictException(40902, LockInfoConverter.convertLockInfo(ex.getLockInfo()), ex.getMessage(), ex);
		} catch (InvalidSessionKeyException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		} catch (PermissionDeniedException ex) {
			service.sessionContext.setRollbackOnly();
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		}
	}

	/**
	 * Looks up content by an external id string and returns its major and minor with no version. A
	 * FinderException is swallowed, so an unknown external id returns null just like a null input.
	 * Session and permission errors become 40100 without marking the transaction rollback-only.
	 */
	public ContentId translateExternalId(
		String externalId,
		CMSubject caller)
		throws CMSSecurityException
	{
		if (externalId == null) {
			return null;
		}

		ContentId id = null;

		try {
			ExternalContentId eid = new ExternalContentId(externalId);
			Caller userCaller = getCaller(caller);

			VersionedContentId vid = service.cmServer.findContentIdByExternalId(eid, userCaller);

			if (vid != null) {
				id = new StdContentId(vid.getMajor(), vid.getMinor());
			}
		} catch (FinderException ex) {
		} catch (InvalidSessionKeyException ex) {
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		} catch (PermissionDeniedException ex) {
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		}

		return id;
	}

	/**
	 * Builds the history from every version info that passes isVersionInfoValid with the given
	 * unsafe flag, each paired with a real id made from the given id and that version. Returns
	 * null when the id is null, when no version qualifies, or when the content or its minor is not
	 * found; those lookups are logged at FINE and not thrown.
	 */
	public ContentHistory getContentHistory(
		ContentId id,
		CMSubject caller,
        boolean unsafe)
		throws CMSServerException, CMSSecurityException
	{
		if (id == null) {
			return null;
		}

		StdContentHistory history = null;

		try {
			com.dorvavia.cm.ContentId pureId = getPureContentId(id);
			ContentMetaDataLocal metaData = getContentMetaData(pureId);

			ContentInfo contentInfo = metaData.getContentInfo(unsafe);
			boolean isVersioned = contentInfo.isVersionedContent();

			VersionInfo[] versionInfos = metaData.getVersionInfos();

			List validVersionInfos = new ArrayList();
			
			for (int i = 0; i < versionInfos.length; i++) {
				VersionInfo version = versionInfos[i];

				if (isVersionInfoValid(version, unsafe)) {
					StdRealContentId rid = new StdRealContentId(id, version.getVersion());
					// The versioned flag decides whether each entry's version id is taken from the
					// real id or from the components version.
					StdVersionInfo vi = getVersionInfo(rid, isVersioned, version);
					validVersionInfos.add(vi);
				}
			}

			if (validVersionInfos.size() > 0) {
				com.dorvavia.service.cm.api.content.VersionInfo[] vmds = (com.dorvavia.service.cm.api.content.VersionInfo[]) validVersionInfos.toArray(new com.dorvavia.service.cm.api.content.VersionInfo[validVersionInfos.size()]);
	
				history = new StdContentHistory(contentInfo, vmds);
			}
		}
		catch (MinorFinderException ex) {
			// no error, history did not exist
			logger.logp(Level.FINE, CLASS, "getContentHistory", "Minor not found " + id, ex);
		} catch (CMSNotFoundException ex) {
			logger.logp(Level.FINE, CLASS, "getContentHistory", "Content not found " + id, ex);
		}

		return history;
	}

    /**
     * Fetches the content entity for an exact version from the content server; a missing version
     * raises FinderException to the caller.
     */
    protected ContentLocal getContent(VersionedContentId vid) throws FinderException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getContent", vid);
        }

        try {
            return service.cmServer.getContent(vid);
        }
        finally {
            logger.exiting(CLASS, "getContent");
        }
    }

    /**
     * Metadata is looked up by the id's metadata version id, so any version of the same content
     * finds the same record. A FinderException is rethrown as MinorFinderException naming the
     * minor and major, which callers report as status 40402.
     */
    protected ContentMetaDataLocal getContentMetaData(com.dorvavia.cm.ContentId vid) throws MinorFinderException {
        logger.entering(CLASS, "getContentMetaData", vid);

        try {
            VersionedContentId contentMetaDataId =
                vid.getMetaDataVersionId();

            return service.contentMetaDataHome.findByPrimaryKey(contentMetaDataId);
        } catch (FinderException ex) {
            throw new MinorFinderException("No minor " + vid.getMinor() + " for major " + vid.getMajor() + ":" + ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, "getContentMetaData");
        }
    }
    
	/**
	 * Instances that are already VersionedContentId are returned as they are; any other real id
	 * becomes one whose version is its commit id cast to int.
	 */
	protected VersionedContentId getVersionedContentId(RealContentId rid) {
		logger.entering(CLASS, "getVersionedContentId", rid);

		try {
			if (rid == null) {
				return null;
			}
	
			if (rid instanceof VersionedContentId) {
				return (VersionedContentId) rid;
			}
			
			return new VersionedContentId(rid.getMajor(), rid.getMinor(), (int) rid.getCommitId());
		} finally {
			logger.exiting(CLASS, "getVersionedContentId");
		}
	} 
    
    
    
    /**
     * A plain id carries no version, so UNDEFINED_VERSION is used; VersionedContentId instances
     * pass through unchanged.
     */
    protected VersionedContentId getVersionedContentId(ContentId id) {
        logger.entering(CLASS, "getVersionedContentId", id);

        try {
            if (id == null) {
                return null;
            }
    
            if (id instanceof VersionedContentId) {
                return (VersionedContentId) id;
            }
            
            return new VersionedContentId(id.getMajor(), id.getMinor(), VersionedContentId.UNDEFINED_VERSION);
        } finally {
            logger.exiting(CLASS, "getVersionedContentId");
        }
    }
	
	/**
	 * Only concrete versions can become real ids: a negative version throws 50100. An id that is
	 * already a RealContentId is returned unchanged; otherwise a StdRealContentId is built.
	 * Callers in this class cast the result to StdRealContentId.
	 */
	protected RealContentId getRealContentId(VersionedContentId vid)
	throws CMSNotImplementedException {
		if (vid == null) {
			return null;
		}

		if (vid.getVersion() < 0) {
			throw new CMSNotImplementedException(50100, "Can not construct a RealContentId from a "
					+ " symbolic version id " + vid);
		}

		if (vid instanceof RealContentId) {
			return (RealContentId) vid;
		}

		return new StdRealContentId(vid.getMajor(), vid.getMinor(), vid.getVersion());
	}

	/**
	 * An instance already of the cm ContentId type is returned unchanged, so it may still carry a
	 * version; any other id is reduced to its major and minor.
	 */
	protected com.dorvavia.cm.ContentId getPureContentId(ContentId id) {
        logger.entering(CLASS, "getPureContentId", id);	        

        if (id == null) {
			return null;
		}
    
		try {
			if (id instanceof com.dorvavia.cm.ContentId) {
                return (com.dorvavia.cm.ContentId) id;
            }
            
            return new com.dorvavia.cm.ContentId(id.getMajor(), id.getMinor());
        } finally {
            logger.exiting(CLASS, "getPureContentId");
        }
    }
    
	protected Caller getCaller(CMSubject caller) {
		return service.getCaller(caller);
	}
	

	/**
	 * Converts an internal id back to an API id, used for content references. A version above 0
	 * gives a real id, so version 3 yields a StdRealContentId with version 3, while version 0 or a
	 * negative version gives a plain StdContentId.
	 */
	protected ContentId getContentId(com.dorvavia.cm.ContentId vid) {
		if (vid == null) {
			return null;
		}

		ContentId id = new StdContentId(vid.getMajor(), vid.getMinor());

		if (vid.getVersion() > 0) {
			id = new StdRealContentId(id, vid.getVersion());
		}

		return id;
	}
	
	/**
	 * Reverse of getContentId: a real id keeps its commit id as the version, and any other id
	 * keeps only major and minor.
	 */
	protected com.dorvavia.cm.ContentId getCMContentId(ContentId id) {
		if (id == null) {
			return null;
		}
		
		if (id instanceof RealContentId) {
			RealContentId rid = (RealContentId) id;
			
			return new VersionedContentId(rid.getMajor(), rid.getMinor(), (int) rid.getCommitId());
		}
		
		return new com.dorvavia.cm.ContentId(id.getMajor(), id.getMinor());
	}	

	/**
	 * Gets content from database as a content transfer object.
	 */
	protected ContentTransfer getContent(
			VersionedContentId vid,
			ContentId contentId,
			ContentTransferFilter filter,
			CMSubject caller) 
		throws CMSServerException, CMSSecurityException {
        // Safe mode: versions whose committed time is -1 are reported as not found.
        return getContent(vid, contentId, filter, caller, false);
    }
	
	/**
	 * Gets content from database as a content transfer object.
	 */
	protected ContentTransfer getContent(
			VersionedContentId vid,
			ContentId contentId,
			ContentTransferFilter filter,
			CMSubject caller, 
            boolean unsafe) 
		throws CMSServerException, CMSSecurityException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContent", new Object[] { vid, contentId, filter, caller, Boolean.valueOf(unsafe) });
		}

		try {
			// A null id yields a not-found transfer with no id; the status -1 is turned into 40400
			// by getNotFoundTransfer.
			if (vid == null) {
				return getNotFoundTransfer(null);
			}

			ContentTransfer transfer = null;

			// Throws 50100 for a negative version, so only concrete versions can be read here.
			StdRealContentId realContentId = (StdRealContentId) getRealContentId(vid);

			try {
				ContentMetaDataLocal metadata = getContentMetaData(vid);

                // Example: the unversioned version is 7 and version 3 is requested but has no
                // version info, so the read switches to version 7. A value of -99 or a request
                // that already equals it leaves the id unchanged.
                if (metadata.isUnversioned()) {
                    // A request for a version that does not exist on unversioned content
                    // is resolved to the current unversioned version.
                    int unversionedVersion = metadata.getUnversionedVersion();
                    int requestedVersion = vid.getVersion();
                    
                    if (unversionedVersion != -99 && 
                        unversionedVersion != requestedVersion &&	
                        metadata.getVersionInfo(requestedVersion) == null) {

                        VersionedContentId newVid = new VersionedContentId(vid.getMajor(), vid.getMinor(), unversionedVersion);
                        logger.logp(Level.FINE, CLASS, "getContent", "Non existing version " + vid + " resolved to unversioned version " + newVid);
                        vid = newVid;
                        realContentId = (StdRealContentId) getRealContentId(vid);
                    }
                }
				
				ContentLocal content = getContent(vid);
				transfer = getContent(content, metadata, filter, caller, unsafe);
			}
			catch (MinorFinderException ex) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(
						Level.FINE,
						CLASS,
						"getContent",
						"Could not find content " + vid + "(" + contentId + "): " + ex.getMessage(),
						ex);
				}
				// Not-found transfers keep the requested real id so the caller can see which
				// version failed.
				transfer = getNotFoundTransfer(realContentId, 40402);
			} catch (FinderException ex) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(
						Level.FINE,
						CLASS,
						"getContent",
						"Could not find content " + vid + "(" + contentId + "): " + ex.getMessage(),
						ex);
				}
				transfer = getNotFoundTransfer(realContentId);
			}

			return transfer;
		}
		finally {
			logger.exiting(CLASS, "getContent");
		}
	}

	/**
	 * Assembles a transfer for a loaded content entity, with content info, version info and
	 * content data each included only when the filter asks. In safe mode the version must be valid
	 * even when version info is not requested. A CMSNotFoundException raised here becomes a
	 * not-found transfer that keeps its status code; permission and session errors become 40100
	 * and IO errors 50000.
	 */
	protected ContentTransfer getContent(
			ContentLocal content,
			ContentMetaDataLocal metadata,
			ContentTransferFilter filter,
			CMSubject caller, boolean unsafe) 
		throws CMSServerException, CMSSecurityException
	{
		ContentTransfer transfer = null;

		VersionedContentId resolvedId = content.getContentId();
		StdRealContentId realContentId = (StdRealContentId) getRealContentId(resolvedId);

		try 
		{
			Caller userCaller = getCaller(caller);

			VersionInfo version = null;

			// Without this check a read in safe mode that did not request version info would
			// return an uncommitted or missing version.
			if (!filter.getIncludeVersionInfo() && !unsafe)
			{
				version = metadata.getVersionInfo(resolvedId.getVersion());
				assertVersionInfoValid(version);
			}

			// get content info if requested.
			ContentInfo contentInfo = null;
			StdVersionInfo versionInfo = null;
			EJBContentData data = null;

			if (filter.getIncludeContentInfo()) {
				contentInfo = metadata.getContentInfo(unsafe);
			}

			if (filter.getIncludeVersionInfo()) {
				version =
					metadata.getVersionInfo(resolvedId.getVersion());
				
                // In unsafe mode only a missing version info fails, with 40403, so a version whose
                // committed time is -1 is still returned.
                if (!unsafe) {
                    assertVersionInfoValid(version);
                }
                else if (version == null) {
                    throw new CMSNotFoundException(40403, "No such content version " + realContentId);
                }

				// The versioned flag is the inverse of isUnversioned and decides whether the
				// version id comes from the commit id or from the components version.
				versionInfo = getVersionInfo(
						realContentId,
						!metadata.isUnversioned(),
						version);
			}

			if (filter.getIncludeContentData()) {
				data = new EJBContentData(realContentId);

				data.setAllComponentGroups(content.getAllComponentGroups(userCaller));

				// References are stored as group name to reference name to internal id; each id is
				// converted to an API id before being copied into the data.
				Map refGroups = content.getAllContentReferenceGroups(userCaller);

				Iterator grpNames = refGroups.keySet().iterator();

				while (grpNames.hasNext()) {
					String grpName = (String) grpNames.next();

					Map refGroup = (Map) refGroups.get(grpName);

					Iterator refNames = refGroup.keySet().iterator();

					while (refNames.hasNext()) {
						String refName = (String) refNames.next();
                        ContentId refId = getContentId((com.dorvavia.cm.ContentId) refGroup.get(refName));
                        data.setContentReference(grpName, refName, refId);
					}
				}

				// Lists all files from the root path; each entry is placed in the files or
				// directories group and gets a URI built from this version's real id and its path.
				ContentFileInfo[] fileInfos =
					content.listFiles("", true, userCaller);

				if (fileInfos != null) {
					for (int i = 0; i < fileInfos.length; i++) {
						ContentFileInfo file = fileInfos[i];

						String grpName = "dorvavia.v9files";
						if (file.isDirectory()) {
							grpName = "dorvavia.v9directories";
						}

						try {
							URI uri = ServiceLegacyUtil.createURI(realContentId, file.getPath());
							data.setFile(grpName, file.getPath(), uri.toString());
						} catch (URISyntaxException ex) {
							throw new CMSServerException(50000, "Could not create file uri: " + ex.getMessage(), ex);
						}
					}
				}
			}

			// Status 20000 marks a transfer that was built successfully.
			transfer =
				new StdContentTransfer(
					realContentId,
					contentInfo,
					versionInfo,
					data,
					20000);
		}
		catch (CMSNotFoundException ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(
					Level.FINE,
					CLASS,
					"getContent",
					"Could not find content " + realContentId,
					ex);
			}

			transfer = getNotFoundTransfer(realContentId, ex.getStatusCode());
		} catch (PermissionDeniedException ex) {
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new CMSServerException(50000, ex.getMessage(), ex);
		} catch (InvalidSessionKeyException ex) {
			throw new CMSSecurityException(40100, ex.getMessage(), ex);
		}

		return transfer;
	}

	/**
	 * Returns the first entry in array order that is valid in safe mode, or null when none is.
	 */
	VersionInfo getFirstValidVersion(VersionInfo[] vifs) {
		VersionInfo vi = null;
		
		for (int i = 0; i < vifs.length; i++) {
			VersionInfo candidate = vifs[i];
			
			if (isVersionInfoValid(candidate)) {
				vi = candidate;
				break;
			}
		}
		
		return vi;
	}

	/**
	 * Builds the API version info. For versioned content the version id is the real id's commit
	 * id, and for unversioned content it is the components version. A previous version of 0 or
	 * more becomes a real id of the same content, a negative one gives null, and a missing
	 * committer gives a null principal string.
	 */
	protected StdVersionInfo getVersionInfo(
		RealContentId rid,
		boolean isVersioned,
		VersionInfo version)
	{
		UserId commitedBy = version.getCommittedBy();

		long committedTime = version.getCommitted();
		
		int versionId = isVersioned ? (int) rid.getCommitId() : version.getComponentsVersion();

    	int prevVersion = version.getPreviousVersion();
    	
		RealContentId previousVersionId = 
			prevVersion >= 0 ? getRealContentId(new VersionedContentId(rid.getMajor(), rid.getMinor(), prevVersion)) : null;
    	
    	return new StdVersionInfo(rid, versionId,
				committedTime, commitedBy != null ? commitedBy
						.getPrincipalIdString() : null, previousVersionId);
	}

	protected boolean isVersionInfoValid(VersionInfo version) {
	    return isVersionInfoValid(version, false);
	}

    /**
     * A version counts as valid when the info exists, its version is 0 or more, and it has a
     * committed time other than -1; unsafe mode waives the last condition. For example, version 4
     * with a committed time of -1 is valid only when unsafe is set.
     */
    protected boolean isVersionInfoValid(com.dorvavia.cm.VersionInfo version, boolean unsafe) {
        return version != null 
			&& version.getVersion() >= 0 && 
			(version.getCommitted() != -1 || unsafe);
    }

    /**
     * Signals an invalid or missing version with status 40407.
     */
    protected void assertVersionInfoValid(VersionInfo version)
		throws CMSNotFoundException {
		if (!isVersionInfoValid(version)) {
			throw new CMSNotFoundException(40407, "version " + version + " not valid");
		}
	}

	/**
	 * Resolves a content id to an real version id.
	 */
	protected VersionedContentId resolveId(
			com.dorvavia.cm.ContentId id,
			int viewId,
			long viewTime)
		throws MinorFinderException, FinderException, CMSNotImplementedException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "resolveId", new Object[] { id, new Integer(viewId), new Long(viewTime) });
		}

		// View -1 is treated as view 0.
		viewId = (viewId == -1) ? 0 : viewId;
		VersionedContentId resolved = null;

		try {
			ContentMetaDataLocal metaData = getContentMetaData(id);

			int version = -99;

			// With a view time the version infos are scanned from the end of the array, and the
			// first one with a version at most viewTime divided by TIME_TRUNC and created on this
			// view wins. For example, a viewTime of 5500 gives 5, so an entry with version 5
			// matches but one with version 6 does not.
			if (viewTime != -1L) {
				// view times can not be combined with the public view
				if (viewId == 1) {
                    // CMSNotImplementedException is unchecked here, so this error reaches the
                    // caller of getContent instead of becoming a not-found transfer.
                    throw new CMSNotImplementedException(50100, "No viewTime history available on MAIN_PUBLIC view");
				}

				// get all versions
				VersionInfo[] vifs = metaData.getVersionInfos();

				long filter = viewTime / TIME_TRUNC;

				VersionInfo found = null;

				for (int i = vifs.length - 1; i >= 0; i--) {
					VersionInfo versionInfo = vifs[i];
					if (versionInfo.getVersion() <= filter
						&& versionInfo.getCreatedOnBranch() == viewId) {
						found = versionInfo;
						break;
					}
				}

				if (found != null) {
					version = found.getVersion();
				}
			} else if (viewId == 1) {
                // On view 1 without a time, the version comes from the version info at the default
                // stage id's version and branch.
                VersionedContentId symbolic = id.getDefaultStageVersionId();
                VersionInfo versionInfo = metaData.getVersionInfo(symbolic.getVersion(), symbolic.getBranch());

                if (versionInfo != null) {
                    version = versionInfo.getVersion();
                }
			} else {
				version = metaData.getLatestCommittedVersion(viewId);
			}

			// -99 stays when nothing matched, and that case ends in FinderException, which
			// getContent turns into a 40400 not-found transfer.
			if (version != -99) {
				resolved = new VersionedContentId(id, version);
			}

			if (resolved == null) {
				throw new FinderException("Could not resolve " + id);
			}

			return resolved;
		}
		finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "resolveId", resolved);
			}
		}
	}

	/**
	 * -1 selects the default status 40400.
	 */
	protected StdContentTransfer getNotFoundTransfer(StdRealContentId rid) {
		return getNotFoundTransfer(rid, -1);
	}

	/**
	 * Not-found transfers carry only the id, which may be null, and the status; content info,
	 * version info and data are all null.
	 */
	protected StdContentTransfer getNotFoundTransfer(StdRealContentId rid, int statusCode) {
		return new StdContentTransfer (
					rid,
					null,
					null,
					null,
					statusCode != -1 ? statusCode : 40400);
	}

	/**
	 * Accepts views 0, 1 and -1, where -1 is later treated as 0; any other value throws 50100.
	 */
	protected void assertViewId(int viewId) {
		if (viewId != 0 && viewId != 1
				&& viewId != -1) {
			throw new CMSNotImplementedException(50100, "Only supports views 0 and 1");
		}
	}
}
