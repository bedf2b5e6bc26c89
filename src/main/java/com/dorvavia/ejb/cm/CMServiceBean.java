/*
 * Session bean facade for content management that does no content work itself: it hands each
 * request to one of seven helper service objects and returns their result unchanged.
 * setSessionContext fetches the data source, and ejbCreate then looks up the entity and service
 * homes through JNDI, creates the server and installation beans, and only after that builds the
 * helpers, passing each a reference to this bean. The helpers sit in the same package, so they can
 * read this bean's protected homes and shared translators. Most public methods wrap their
 * delegation in FINER entry and exit logging. The two changelist debug methods open their own
 * database connection on each call.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.workflow.WorkflowLocalHome;
import com.dorvavia.ejb.cm.workflow.WorkflowTypeLocalHome;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocal;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocalHome;
import com.dorvavia.ejb.xdoclet.XDocletDataSource;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSNotImplementedException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.SecurityService;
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
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.StdSecurityService;
import com.dorvavia.user.server.Caller;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

public class CMServiceBean implements SessionBean, XDocletGlobalSettings,
		XDocletDataSource {
	/**
	 * Fully qualified class name, passed as the source class to every logger.entering and
	 * logger.exiting call so trace records name this bean.
	 */
	protected static final String CLASS = CMServiceBean.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	protected static final int USER_DATA_MAJOR = 18;

	protected static final int ACL_MAJOR = -200;

	/**
	 * Stored by the container through setSessionContext before ejbCreate runs.
	 */
	protected SessionContext sessionContext;

	/**
	 * Obtained once in setSessionContext and used only by the changelist debug methods at the end
	 * of the class, each of which takes a fresh connection from it.
	 */
	protected DataSource dataSource;

	/**
	 * Home found in ejbCreate. It is kept only so that a single cmServer instance can be created
	 * from it.
	 */
	protected CMServerLocalHome cmServerHome;

	/**
	 * Created once per bean instance in ejbCreate and then reused by every call on this instance.
	 */
	protected CMServerLocal cmServer;

	/**
	 * The following local homes are filled in by ejbCreate and are never reassigned. They are
	 * protected so the helper services, which receive this bean, can reach them.
	 */
	protected ContentMetaDataLocalHome contentMetaDataHome;

	protected ContentLocalHome contentHome;

	protected WorkflowTypeLocalHome workflowTypeHome;

	protected WorkflowLocalHome workflowHome;

	protected UserDataLocalHome userDataHome;

	/**
	 * Turns a CMSubject into a Caller for getCaller. It is created with the instance, so it is
	 * already set before ejbCreate runs.
	 */
	protected CallerTranslator callerTranslator = new CallerTranslator();

	/**
	 * Standard implementations created with the bean instance rather than looked up, so they exist
	 * even before the container calls ejbCreate.
	 */
	protected IdFactory idFactory = new StdIdFactory();

	protected SecurityService securityService = new StdSecurityService();

	/**
	 * Each helper service is built at the end of ejbCreate with this bean as its argument. Every
	 * public operation of the matching group is forwarded to it.
	 */
	protected EJBMajorService majorService;

	protected EJBContentService contentService;

	protected EJBFileService fileService;

	protected EJBLockService lockService;

	protected EJBWorkflowService workflowService;

	protected EJBBatchService batchService;

	protected EJBLegacyService legacyService;

	/**
	 * Created in ejbCreate from its local home. getDbDataStats and resolveNextDbDataStatStatement
	 * forward to it.
	 */
	protected InstallationManagementServiceLocal installationManagementService;

	private TxRecorderServiceLocal txRecorderService;

	public void setSessionContext(SessionContext sessionContext)
			throws EJBException, RemoteException {
		// Logged unconditionally, unlike the business methods, which check isLoggable first.
		logger.entering(CLASS, "setSessionContext", sessionContext);

		try {
			this.sessionContext = sessionContext;

			// Assigned after the context, so the context is stored even if this lookup fails. The
			// finally block still logs the exit whenever an exception leaves the method.
			dataSource = EjbUtil.getDataSource();
		} finally {
			logger.exiting(CLASS, "setSessionContext");
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * Runs once per bean instance, after setSessionContext. It fills every home and service field
	 * that the business methods depend on, so none of them may be called on an instance whose
	 * ejbCreate failed.
	 */
	public void ejbCreate() throws CreateException {
		logger.entering(CLASS, "ejbCreate");

		try {
			// One naming context serves every lookup below. The java:comp/env names are the bean's
			// own environment references, so they must be declared in its deployment descriptor.
			Context ctx = new InitialContext();
			Object obj = ctx.lookup("java:comp/env/ejb/CMServerLocal");

			// narrow checks the object's type and returns it as the requested home interface
			// before the cast is applied.
			cmServerHome = (CMServerLocalHome) PortableRemoteObject.narrow(obj,
					CMServerLocalHome.class);
			// The server bean is created here once. Later calls reuse this instance and do not ask
			// the home again.
			cmServer = cmServerHome.create();

			obj = ctx.lookup("java:comp/env/ejb/ContentLocal");
			contentHome = (ContentLocalHome) PortableRemoteObject.narrow(obj,
					ContentLocalHome.class);

			obj = ctx.lookup("java:comp/env/ejb/UserDataLocal");
			userDataHome = (UserDataLocalHome) PortableRemoteObject.narrow(obj,
					UserDataLocalHome.class);

			obj = ctx.lookup("java:comp/env/ejb/ContentMetaDataLocal");
			contentMetaDataHome = (ContentMetaDataLocalHome) PortableRemoteObject
					.narrow(obj, ContentMetaDataLocalHome.class);

			obj = ctx.lookup("java:comp/env/ejb/WorkflowLocal");
			workflowHome = (WorkflowLocalHome) PortableRemoteObject.narrow(obj,
					WorkflowLocalHome.class);

			obj = ctx.lookup("java:comp/env/ejb/WorkflowTypeLocal");
			workflowTypeHome = (WorkflowTypeLocalHome) PortableRemoteObject
					.narrow(obj, WorkflowTypeLocalHome.class);

			obj = ctx.lookup("java:comp/env/ejb/InstallationManagementServiceLocal");
			InstallationManagementServiceLocalHome installationManagementServiceLocalHome = (InstallationManagementServiceLocalHome) PortableRemoteObject
					.narrow(obj, InstallationManagementServiceLocalHome.class);
			// As with the server bean, a single instance is created and kept for the life of this
			// bean.
			installationManagementService = installationManagementServiceLocalHome
					.create();

			// The helpers are built last, after every home and service field has been assigned. A
			// helper that reads those fields from the bean it is given therefore finds them set.
			// Moving these lines earlier would expose null homes.
			majorService = new EJBMajorService(this);
			contentService = new EJBContentService(this);
			fileService = new EJBFileService(this);
			lockService = new EJBLockService(this);
			workflowService = new EJBWorkflowService(this);
			batchService = new EJBBatchService(this);
			legacyService = new EJBLegacyService(this);
		} catch (SQLException e) {
			throw new EJBException(e);
		} catch (NamingException e) {
			throw new EJBException(e);
		} finally {
			// The exit is logged whether creation succeeds or an exception propagates.
			logger.exiting(CLASS, "ejbCreate");
		}
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The lookup takes two steps: the name becomes a major number through majorService, then the
	 * number becomes full info through this bean's own getMajorInfo, which logs its own entry and
	 * exit. An unknown name returns null instead of throwing. FinderException can only come from
	 * the second step.
	 */
	public MajorInfo getMajorByName(String name) throws FinderException {
		// The isLoggable guard skips building the argument array, and the boxing in other methods,
		// when FINER tracing is off. The same pattern is repeated throughout the class.
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getMajorByName", new Object[] { name });
		}

		MajorInfo info = null;

		try {
			int major = majorService.getMajorByName(name);

			// -1 means no major with that name
			if (major != -1) {
				info = getMajorInfo(major);
			}

			// The return sits inside try so that the finally block logs the exit value after it is
			// set. If an exception occurs, the logged value is still null.
			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getMajorByName", info);
			}
		}
	}

	public MajorInfo[] getHandledMajors() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getHandledMajors");
		}

		MajorInfo[] infos = null;

		try {
			infos = majorService.getHandledMajors();

			return infos;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				// arrayAsList makes the log show the array's elements rather than its identity. A
				// null result is logged as null.
				logger.exiting(CLASS, "getHandledMajors", arrayAsList(infos));
			}
		}
	}

	public MajorInfo getMajorInfo(int major) throws FinderException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getMajorInfo", new Object[] { new Integer(
					major) });
		}

		MajorInfo info = null;

		try {
			info = majorService.getMajorInfo(major);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getMajorInfo", info);
			}
		}
	}

	/**
	 * Version-less lookup: branchId and viewTime are passed through with the filter to
	 * contentService, which picks the content as seen on that branch at that time.
	 */
	public ContentTransfer getContent(ContentId contentId, int branchId,
			long viewTime, ContentTransferFilter filter, CMSubject caller)
			throws CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContent", new Object[] { contentId,
					new Integer(branchId), new Long(viewTime), filter, caller });
		}

		ContentTransfer contentTransfer = null;
		try {
			contentTransfer = contentService.getContent(contentId, branchId,
					viewTime, filter, caller);

			return contentTransfer;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getContent", contentTransfer);
			}
		}
	}

	/**
	 * Overload for an exact version id. The entry log records the id and filter but leaves out the
	 * caller.
	 */
	public ContentTransfer getContent(RealContentId contentId,
			ContentTransferFilter filter, CMSubject caller)
			throws CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContent", new Object[] { contentId,
					filter });
		}

		ContentTransfer contentTransfer = null;
		try {
			contentTransfer = contentService.getContent(contentId, filter,
					caller);

			return contentTransfer;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getContent", contentTransfer);
			}
		}
	}

	/**
	 * Exceptions from contentService pass straight through. The finally block logs the exit either
	 * way, with a null transfer if the commit threw.
	 */
	public ContentTransfer commit(ContentTransferCommand cmd,
			ContentTransferFilter filter, CMSubject caller)
			throws CMSSecurityException, CMSNotFoundException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "commit", new Object[] { cmd, filter, caller });
		}

		ContentTransfer contentTransfer = null;
		try {
			contentTransfer = contentService.commit(cmd, filter, caller);

			return contentTransfer;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "commit", contentTransfer);
			}
		}
	}

	/**
	 * Returns the version ids produced by contentService for the removal, logged as a list.
	 */
	public RealContentId[] removeContent(ContentId contentId, CMSubject caller)
			throws CMSSecurityException, CMSNotFoundException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "removeContent", new Object[] { contentId,
					caller });
		}

		RealContentId[] vids = null;
		try {
			vids = contentService.removeContent(contentId, caller);

			return vids;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "removeContent", arrayAsList(vids));
			}
		}
	}

	public void removeContentVersion(RealContentId vid, CMSubject caller)
			throws CMSSecurityException, CMSNotFoundException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "removeContentVersion",
					new Object[] { vid, caller });
		}

		try {
			contentService.removeContentVersion(vid, caller);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "removeContentVersion");
			}
		}
	}

	public ContentId translateExternalId(String externalId, CMSubject caller)
			throws CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "translateExternalId", new Object[] {
					externalId, caller });
		}

		ContentId cid = null;

		try {
			cid = contentService.translateExternalId(externalId, caller);

			return cid;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "translateExternalId", cid);
			}
		}
	}

	/**
	 * Shares contentService.getContentHistory with loadContentHistory further down. The two differ
	 * only in the boolean passed, false here and true there.
	 */
	public ContentHistory getContentHistory(ContentId id, CMSubject subject)
			throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContentHistory",
					new Object[] { id, subject });
		}

		ContentHistory history = null;

		try {
			history = contentService.getContentHistory(id, subject, false);

			return history;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getContentHistory", history);
			}
		}
	}

	public FileInfo getFileInfo(String uriStr, CMSubject subject)
			throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getFileInfo",
					new Object[] { uriStr, subject });
		}

		FileInfo info = null;

		try {
			// Each file operation goes to fileService using the raw URI string. Any parsing or
			// validation of the string happens there.
			info = fileService.getFileInfo(uriStr, subject);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getFileInfo", info);
			}
		}
	}

	public FileInfo[] getFileInfos(String[] uris, CMSubject subject)
			throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getFileInfos", new Object[] { uris, subject });
		}

		FileInfo[] infos = null;

		try {
			infos = fileService.getFileInfos(uris, subject);

			return infos;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getFileInfos", arrayAsList(infos));
			}
		}
	}

	public byte[] getFile(String uriStr, CMSubject subject)
			throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getFile", new Object[] { uriStr, subject });
		}

		byte[] data = null;

		try {
			// The exit log passes the raw byte array, so a FINER trace shows the array object
			// rather than its contents.
			data = fileService.getFile(uriStr, subject);

			return data;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getFile", data);
			}
		}
	}

	/**
	 * The URI arrives as separate scheme, host and path parts along with the bytes and MIME type.
	 * All of it is forwarded unchanged, and the entry log includes the data array.
	 */
	public FileInfo uploadFile(String scheme, String host, String path,
			byte[] data, String mimeType, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSConflictException, IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "uploadFile", new Object[] { scheme, host,
					path, data, mimeType, subject });
		}

		FileInfo info = null;

		try {
			info = fileService.uploadFile(scheme, host, path, data, mimeType,
					subject);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "uploadFile", info);
			}
		}
	}

	public FileInfo removeFile(String uriStr, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSNotFoundException, CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "removeFile",
					new Object[] { uriStr, subject });
		}

		FileInfo info = null;

		try {
			info = fileService.removeFile(uriStr, subject);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "removeFile", info);
			}
		}
	}

	/**
	 * The lock methods forward to lockService. The timeout is passed in milliseconds exactly as
	 * given, with no checking here.
	 */
	public void lock(ContentId[] ids, long expireTimeoutMillis, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "lock", new Object[] { ids,
					new Long(expireTimeoutMillis), subject });
		}

		try {
			lockService.lock(ids, expireTimeoutMillis, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "lock");
			}
		}
	}

	/**
	 * Unlike lock, this takes LockInfo entries describing existing locks rather than content ids.
	 */
	public void stealLocks(LockInfo[] lockInfos, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "stealLocks", new Object[] { lockInfos, subject });
		}

		try {
			lockService.stealLocks(lockInfos, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "stealLocks");
			}
		}
	}

	public void unlock(ContentId[] ids, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "unlock", new Object[] { ids, subject });
		}

		try {
			lockService.unlock(ids, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "unlock");
			}
		}
	}

	public void assertLocked(ContentId[] ids, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "assertLocked", new Object[] { ids, subject });
		}

		try {
			lockService.assertLocked(ids, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "assertLocked");
			}
		}
	}

	public void forcedUnlock(ContentId[] ids, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "forcedUnlock", new Object[] { ids, subject });
		}

		try {
			lockService.forcedUnlock(ids, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "forcedUnlock");
			}
		}
	}

	public LockInfo getLock(ContentId contentId, CMSubject subject)
			throws CMSServerException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getLock", new Object[] { contentId, subject });
		}

		LockInfo info = null;

		try {
			info = lockService.getLock(contentId, subject);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getLock", info);
			}
		}
	}

	public LockInfo[] getLocks(ContentId[] ids, CMSubject subject)
			throws CMSServerException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getLocks", new Object[] { ids, subject });
		}

		LockInfo[] infos = null;

		try {
			infos = lockService.getLocks(ids, subject);

			return infos;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getLocks", arrayAsList(infos));
			}
		}
	}

	/**
	 * Plain delegation with no tracing. Calls to it leave no FINER entry or exit records.
	 */
	public LockInfo[] getActiveLocks(CMSubject subject)
			throws CMSServerException {
		return lockService.getActiveLocks(subject);
	}

	/**
	 * The return type is spelled out in full but is the same legacy WorkflowInfo that is imported
	 * above.
	 */
	public com.dorvavia.service.cm.legacy.WorkflowInfo getWorkflowInfo(
			RealContentId workflowId, CMSubject subject)
			throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getWorkflowInfo", new Object[] { workflowId,
					subject });
		}

		WorkflowInfo info = null;

		try {
			info = workflowService.getWorkflowInfo(workflowId, subject);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getWorkflowInfo", info);
			}
		}
	}

	public ContentWorkflowInfo getContentWorkflowInfo(ContentId contentId,
			CMSubject subject) throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContentWorkflowInfo", new Object[] {
					contentId, subject });
		}

		ContentWorkflowInfo info = null;

		try {
			info = workflowService.getContentWorkflowInfo(contentId, subject);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getContentWorkflowInfo", info);
			}
		}
	}

	public VersionWorkflowInfo getVersionWorkflowInfo(RealContentId contentId,
			CMSubject subject) throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getVersionWorkflowInfo", new Object[] { contentId,
					subject });
		}

		VersionWorkflowInfo info = null;

		try {
			info = workflowService.getVersionWorkflowInfo(contentId, subject);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getVersionWorkflowInfo", info);
			}
		}
	}

	/**
	 * Workflow changes go to workflowService. Its checked exceptions, including not-found and
	 * conflict, reach the caller unchanged.
	 */
	public void setContentWorkflowId(RealContentId contentId,
			RealContentId workflowId, CMSubject subject)
			throws CMSServerException, CMSSecurityException,
			CMSConflictException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "setContentWorkflowId",
					new Object[] { contentId, workflowId, subject });
		}

		try {
			workflowService.setContentWorkflowId(contentId, workflowId, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "setContentWorkflowId");
			}
		}
	}

	public void doContentWorkflowAction(RealContentId contentId,
			WorkflowAction action, CMSubject subject) throws CMSServerException,
			CMSSecurityException, CMSConflictException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "doContentWorkflowAction", new Object[] {
					contentId, action, subject });
		}

		try {
			workflowService.doContentWorkflowAction(contentId, action, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "doContentWorkflowAction");
			}
		}
	}

	/**
	 * The changelist and event methods forward straight to batchService with no tracing. eventId
	 * and batchSize mark where a batch starts and how large it is, and forceEventLogUpdate is
	 * passed through untouched.
	 */
	public ChangelistResult getChangelist(EventId eventId, int batchSize,
			boolean forceEventLogUpdate, CMSubject subject)
			throws CMSNotFoundException, CMSServerException {
		return batchService.getChangelist(eventId, batchSize,
				forceEventLogUpdate, subject);
	}

	public ChangelistMetadata getChangelistMetadata() throws CMSServerException {
		return batchService.getChangelistMetadata();
	}

	public long getServerTimestamp() throws CMSServerException {
		return batchService.getServerTimestamp();
	}

	public void recordEvent(EventInfo eventInfo) throws CMSServerException {
		batchService.recordEvent(eventInfo);
	}

	public void recordEvents(EventInfo[] eventInfos) throws CMSServerException {
		batchService.recordEvents(eventInfos);
	}

	/**
	 * Legacy creation goes through legacyService. The entry log boxes each int and the boolean so
	 * they can go into the Object array.
	 */
	public RealContentId createNewContent(int major, int fixedMinor,
			int fixedVersion, boolean versioned, int versionInfoHistory,
			CMSubject caller) throws CMSServerException, CMSSecurityException,
			CMSNotFoundException, CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "createNewContent", new Object[] {
					new Integer(major), new Integer(fixedMinor),
					new Integer(fixedVersion), Boolean.valueOf(versioned),
					new Integer(versionInfoHistory), caller });
		}

		RealContentId rid = null;

		try {
			rid = legacyService.createNewContent(major, fixedMinor, fixedVersion,
					versioned, versionInfoHistory, caller);

			return rid;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "createNewContent", rid);
			}
		}
	}

	/**
	 * Starts a version from the given latest committed id. fixedVersion is passed through
	 * unchanged to legacyService.
	 */
	public RealContentId createNewVersion(RealContentId latestCommittedId,
			int fixedVersion, CMSubject caller) throws CMSServerException,
			CMSSecurityException, CMSNotFoundException, CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "createNewVersion", new Object[] {
					latestCommittedId, new Integer(fixedVersion), caller });
		}

		RealContentId rid = null;

		try {
			rid = legacyService.createNewVersion(latestCommittedId, fixedVersion,
					caller);

			return rid;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "createNewVersion", rid);
			}
		}
	}

	/**
	 * Forwards the whole array of commands in one call to legacyService.batchCommit rather than
	 * looping over commit. The results are logged as a list.
	 */
	public ContentTransfer[] batchCommit(ContentTransferCommand[] cmds,
			ContentTransferFilter filter, CMSubject caller)
			throws CMSSecurityException, CMSNotFoundException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "batchCommit", new Object[] { cmds,
					filter, caller });
		}

		ContentTransfer[] transfers = null;

		try {
			transfers = legacyService.batchCommit(cmds, filter, caller);

			return transfers;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "batchCommit", arrayAsList(transfers));
			}
		}
	}

	/**
	 * Metadata components are addressed by content id, group name and component name. Reads and
	 * writes both go through legacyService.
	 */
	public String getContentMetaDataComponent(ContentId id, String groupName,
			String name, CMSubject caller) throws CMSSecurityException,
			CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContentMetaDataComponent", new Object[] {
					id, groupName, name, caller });
		}

		String value = null;

		try {
			value = legacyService.getContentMetaDataComponent(id, groupName, name,
					caller);

			return value;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getContentMetaDataComponent", value);
			}
		}
	}

	public String[] getContentMetaDataComponentGroupNames(ContentId id,
			CMSubject caller) throws CMSSecurityException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContentMetaDataComponentGroupNames",
					new Object[] { id, caller });
		}

		String[] groupNames = null;

		try {
			groupNames = legacyService.getContentMetaDataComponentGroupNames(id, caller);

			return groupNames;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getContentMetaDataComponentGroupNames",
						arrayAsList(groupNames));
			}
		}
	}

	public String[] getContentMetaDataComponentNames(ContentId id,
			String groupName, CMSubject caller) throws CMSSecurityException,
			CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContentMetaDataComponentNames",
					new Object[] { id, groupName, caller });
		}

		String[] names = null;

		try {
			names = legacyService.getContentMetaDataComponentNames(id, groupName,
					caller);

			return names;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getContentMetaDataComponentNames",
						arrayAsList(names));
			}
		}
	}

	public void setContentMetaDataComponent(ContentId id, String groupName,
			String name, String value, CMSubject caller)
			throws CMSSecurityException, CMSNotFoundException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "setContentMetaDataComponent", new Object[] {
					id, groupName, name, value, caller });
		}

		try {
			legacyService.setContentMetaDataComponent(id, groupName, name, value,
					caller);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "setContentMetaDataComponent");
			}
		}
	}

	/**
	 * CMSubject is spelled out in full here but is the same type as the imported one.
	 */
	public ContentTransfer legacySave(ContentTransferCommand cmd,
			ContentTransferFilter filter, com.dorvavia.service.cm.api.CMSubject subject)
			throws CMSSecurityException, CMSNotFoundException,
			CMSConflictException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "legacySave", new Object[] { cmd, filter, subject });
		}

		ContentTransfer contentTransfer = null;
		try {
			contentTransfer = legacyService.legacySave(cmd, filter, subject);

			return contentTransfer;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "legacySave", contentTransfer);
			}
		}
	}

	/**
	 * The entry log records contentId and filter only. The caller is still forwarded to
	 * legacyService.
	 */
	public ContentTransfer legacyLoad(RealContentId contentId,
			ContentTransferFilter filter, com.dorvavia.service.cm.api.CMSubject caller)
			throws CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "legacyLoad", new Object[] { contentId, filter });
		}

		ContentTransfer contentTransfer = null;
		try {
			contentTransfer = legacyService.legacyLoad(contentId, filter, caller);

			return contentTransfer;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "legacyLoad", contentTransfer);
			}
		}
	}

	public ContentInfo loadContentInfo(ContentId id, CMSubject caller)
			throws CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "loadContentInfo", new Object[] { id, caller });
		}

		ContentInfo info = null;

		try {
			info = legacyService.loadContentInfo(id, caller);

			return info;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "loadContentInfo", info);
			}
		}
	}

	public RealContentId getLatestVersion(ContentId id, CMSubject caller)
			throws CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getLatestVersion", new Object[] { id, caller });
		}

		RealContentId rid = null;

		try {
			rid = legacyService.getLatestVersion(id, caller);

			return rid;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getLatestVersion", rid);
			}
		}
	}

	/**
	 * Same call as getContentHistory except that it passes true as the last argument.
	 */
	public ContentHistory loadContentHistory(ContentId id, CMSubject subject)
			throws CMSServerException, CMSSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "loadContentHistory",
					new Object[] { id, subject });
		}

		ContentHistory history = null;

		try {
			history = contentService.getContentHistory(id, subject, true);

			return history;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "loadContentHistory", history);
			}
		}
	}

	/**
	 * The return happens inside try, so the exit is logged, but without the count itself.
	 */
	public int countContentIdsBySearchExpression(SearchExpression searchExpr,
			CMSubject subject) throws CMSSecurityException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "countContentIdsBySearchExpression",
					new Object[] { searchExpr, subject });
		}

		try {
			return legacyService.countContentIdsBySearchExpression(searchExpr,
					subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "countContentIdsBySearchExpression");
			}
		}
	}

	/**
	 * The two overloads both go to legacyService. This one has no limit or offset, and the other
	 * passes limit and offset through unchanged, so any paging is done by legacyService.
	 */
	public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr,
			CMSubject subject) throws CMSSecurityException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "findContentIdsBySearchExpression",
					new Object[] { searchExpr, subject });
		}

		try {
			return legacyService
					.findContentIdsBySearchExpression(searchExpr, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "findContentIdsBySearchExpression");
			}
		}
	}

	public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr,
			int limit, int offset, CMSubject subject)
			throws CMSSecurityException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "findContentIdsBySearchExpression", new Object[] {
					searchExpr, new Integer(limit), new Integer(offset), subject });
		}

		try {
			return legacyService.findContentIdsBySearchExpression(searchExpr,
					limit, offset, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "findContentIdsBySearchExpression");
			}
		}
	}

	public Object[] getSecurityChildren(ContentId inContentId, CMSubject subject)
			throws CMSSecurityException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getSecurityChildren", new Object[] {
					inContentId, subject });
		}

		try {
			return legacyService.getSecurityChildren(inContentId, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getSecurityChildren");
			}
		}
	}

	/**
	 * versionFlag, groupName and name are forwarded as given. The results come back as an untyped
	 * Object array.
	 */
	public Object[] getReferringContentIds(ContentId inContentId,
			int versionFlag, String groupName, String name, CMSubject subject)
			throws CMSSecurityException, CMSNotFoundException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getReferringContentIds", new Object[] {
					inContentId, new Integer(versionFlag), groupName, name, subject });
		}

		try {
			return legacyService.getReferringContentIds(inContentId, versionFlag,
					groupName, name, subject);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS, "getReferringContentIds");
			}
		}
	}

	/**
	 * Protected helper for the helper services. It converts an API subject into a Caller through
	 * the callerTranslator shared by this bean instance.
	 */
	protected Caller getCaller(CMSubject caller) {
		return callerTranslator.getCaller(caller);
	}

	/**
	 * A non-null value returns normally. Null is rejected with CMSNotImplementedException,
	 * carrying code 50100 and the given message.
	 */
	protected void assertNotNull(Object o, String message)
			throws CMSNotImplementedException {
		if (o == null) {
			throw new CMSNotImplementedException(50100, message);
		}
	}

	/**
	 * Used only to build log arguments. Arrays.asList gives a fixed-size list view over the same
	 * array, so the logged list shows its elements, and null stays null.
	 */
	protected Object arrayAsList(Object[] arr) {
		return arr != null ? Arrays.asList(arr) : null;
	}

	/**
	 * Both statistics methods forward to the installation management service created in ejbCreate.
	 * The int arguments are passed through without checking.
	 */
	public Map getDbDataStats(int statisticsStatement) {
		return installationManagementService
				.getDbDataStats(statisticsStatement);
	}

	public int resolveNextDbDataStatStatement(int index) {
		return installationManagementService.resolveNextDbDataStatStatement(index);
	}

	/**
	 * Opens a new connection on each call and hands it to a ChangelistDebugger. If getConnection
	 * throws, the debugger stays null and the finally block skips close. Otherwise close runs
	 * after the result is computed or after a failure. This method keeps no reference to the
	 * connection, so close is its only release step.
	 */
	public List getHolelessChangelistByTime(long time, int maxEntries) {
		ChangelistDebugger changelistDebugger = null;
		try {
			changelistDebugger = new ChangelistDebugger(dataSource
					.getConnection());

			return changelistDebugger.getEventsByTime(time, maxEntries);
		} catch (SQLException e) {
			// The handler's result is thrown rather than returned. That lets the method declare no
			// checked SQLException while still surfacing database failures as an unchecked
			// exception, and the handler also logs a warning.
			throw SqlExceptionHandler
					.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			if (changelistDebugger != null) {
				changelistDebugger.close();
			}
		}
	}

	/**
	 * Same connection handling as the time-based variant. The only difference is that events are
	 * selected from an id instead of a timestamp, with maxEntries passed through unchanged.
	 */
	public List getHolelessChangelistById(int id, int maxEntries) {
		ChangelistDebugger changelistDebugger = null;
		try {
			changelistDebugger = new ChangelistDebugger(dataSource
					.getConnection());

			return changelistDebugger.getEventsById(id, maxEntries);
		} catch (SQLException e) {
			throw SqlExceptionHandler
					.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			if (changelistDebugger != null) {
				changelistDebugger.close();
			}
		}
	}
}
