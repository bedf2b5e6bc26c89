/*
 * Session bean that maps content ids onto per-major content entity homes and a shared content meta
 * data home, and runs content searches over JDBC. setSessionContext reads configuration and looks
 * up the homes and the DataSource; the majorinfo table is then read lazily, and each major's home
 * is checked by reflection for create and findByPrimaryKey methods, which are cached in
 * InternalMajorInfo for later reflective calls. Creation and removal go through the meta data bean
 * first for version bookkeeping and locks, then create or remove the content bean, marking the
 * transaction rollback-only on checked failures. Searches pass a SearchExpression to a
 * QueryHandler backed by the nested SearchExecutor, which rewrites content-level terms into table
 * and column conditions and runs the SQL, while getReferringContentIds builds its SQL by hand.
 * Database capability flags are probed once per bean instance and steer both SQL paths.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.TagContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.CommittedBy;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.ContentSearchExpression;
import com.dorvavia.cm.search.db.LockedBy;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.Minor;
import com.dorvavia.cm.search.db.OrderByContentId;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.cm.search.db.impl.Query;
import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.cm.server.ServerNames;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocal;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocalHome;
import com.dorvavia.ejb.sql.DBNamesCM;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.ejb.user.AclLocalHome;
import com.dorvavia.ejb.xdoclet.XDocletDataSource;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/**
 * The implemented interfaces supply constants used unqualified below, such as
 * SELECT_CONTENT_ID_BY_USER_LOGIN_NAME, since no superclass is declared. State is per bean
 * instance: caches and capability flags are filled lazily and never shared between instances.
 */
public class CMServerBean implements SessionBean, DBNamesCM, ServerNames, CMServerSQL, XDocletGlobalSettings,
		XDocletDataSource {

	/**
	 * The class name is used as the source class in every entering, exiting and logp call, so log
	 * records of this bean can be filtered by it.
	 */
	protected final static String CLASS = CMServerBean.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

	/**
	 * One entry per usable row of the majorinfo table. contentHome is the narrowed home object on
	 * which the three reflected methods are invoked, and externalInfo is the object handed out by
	 * getMajorInfo and getHandledMajors.
	 */
	protected class InternalMajorInfo {
		int major;
		String majorName;
		String contentHomeJndiName;
		/**
		 * Already narrowed to the class named in the contenthomeclassname column, so Method.invoke
		 * can be called on it directly.
		 */
		Object contentHome;
		/**
		 * Two-argument create(newId, caller); used when a content is created without an old
		 * version to copy from.
		 */
		Method createNew;
		/**
		 * Three-argument create(newId, oldId, caller); used when the new content is based on an
		 * existing version.
		 */
		Method createCopy;
		Method findByPrimaryKey;
		MajorInfoEjbImpl externalInfo;
	}

	/**
	 * Kept so the checked-exception handlers in createContentInternal and removeContentVersion can
	 * call setRollbackOnly.
	 */
	protected SessionContext ctx;
	protected ContentMetaDataLocalHome contentMetaDataHome;

	protected DataSource dataSource;
	/**
	 * Resolves tag names to ids in getTagIdByName.
	 */
	protected AttributeIdUtil tagIdUtil;
	/**
	 * Supplies the group and name column sizes that getReferringContentIds uses to reject patterns
	 * which could never be stored.
	 */
	private AttributeIdUtil attributeIdUtil;

	protected InstallationManagementServiceLocalHome installationManagementServiceLocalHome;
	protected InstallationManagementServiceLocal installationManagementService;

	protected AclLocalHome aclHome;

	/**
	 * Id of the major named UserData; -1 means getUserDataMajorId has not looked it up yet.
	 */
	protected int userDataMajorId = -1;

	protected int rootDepartmentMajor;
	/**
	 * Built in setSessionContext from the configured major with minor 0.
	 */
	protected ContentId rootDepartmentId;

	/**
	 * Set by ensureCheckedDBCapabilities after the flags below have been probed; until then those
	 * flags hold their false defaults.
	 */
	boolean checkedDBCapabilities; // starts out false
	boolean supportsLimitOffset;
	boolean supportsSelectFromSelect;
	boolean subselectNeedsName;
	boolean longvalueNotSearchable;
	boolean emptyStringStoredAsNull;
	/**
	 * Read from Configuration in setSessionContext; lets createContentInternal create meta data
	 * when an explicit minor has none yet.
	 */
	boolean allowContentCreationWithExplicitMinor;
    /**
     * Read from Configuration in setSessionContext; lets createContentInternal accept a
     * non-negative explicit version on creation.
     */
    boolean allowContentCreationWithExplicitVersion;
    long maxPermissionCacheTime;

	/**
	 * Hash mapping major (Integer) to InternalMajorInfo.
	 * 
	 * The data is cached on the session bean instance once it has been read.
	 */
	private HashMap majorInfos;

	/** Hash mapping major name (String) to InternalMajorInfo */
	private HashMap majorInfosByName;

	/** All major ids, sorted. */
	private int[] majorIds;

	public CMServerBean() {
		logger.entering(CLASS, "CMServerBean");
		logger.exiting(CLASS, "CMServerBean");
	}

	public void ejbActivate() {
		logger.entering(CLASS, "ejbActivate");
		logger.exiting(CLASS, "ejbActivate");
	}

	public void ejbPassivate() {
		logger.entering(CLASS, "ejbPassivate");
		logger.exiting(CLASS, "ejbPassivate");
	}

	public void ejbRemove() {
		logger.entering(CLASS, "ejbRemove");
		logger.exiting(CLASS, "ejbRemove");
	}

	/**
	 * Runs before any business method, so it is where every field the others depend on is filled:
	 * configuration flags, the root department id, the two homes, the DataSource and both
	 * AttributeIdUtil instances. Naming failures become EJBException; SQL failures from the
	 * AttributeIdUtil factories are converted by SqlExceptionHandler and logged as warnings.
	 */
	public void setSessionContext(SessionContext ctx) {
		logger.entering(CLASS, "setSessionContext", ctx);

		try {
			this.ctx = ctx;

			allowContentCreationWithExplicitMinor = Configuration.getBoolean(
					Configuration.NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR,
					Configuration.DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR);

            allowContentCreationWithExplicitVersion = Configuration.getBoolean(
                    Configuration.NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION,
                    Configuration.DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION);
            
			rootDepartmentMajor = Configuration.getInt(Configuration.NAME____DEPARTMENT_MAJOR,
					Configuration.DEFAULT_DEPARTMENT_MAJOR);

			rootDepartmentId = new ContentId(rootDepartmentMajor, 0);

			Context context = new InitialContext();

			// java:comp/env names come from the bean's deployment references; narrow performs the
			// checked cast to the home interface.
			Object obj = context.lookup("java:comp/env/ejb/ContentMetaDataLocal");

			contentMetaDataHome = (ContentMetaDataLocalHome) PortableRemoteObject.narrow(
					obj, ContentMetaDataLocalHome.class);

			obj = context.lookup("java:comp/env/ejb/InstallationManagementServiceLocal");

			installationManagementServiceLocalHome =
				(InstallationManagementServiceLocalHome) PortableRemoteObject.narrow(
					obj, InstallationManagementServiceLocalHome.class);
			
			this.dataSource = EjbUtil.getDataSource();
			// Both utilities are built from the DataSource, so they must follow the assignment
			// above.
			tagIdUtil = AttributeIdUtil.getTagIdInstance(dataSource);
            attributeIdUtil = AttributeIdUtil.getAttributeIdInstance(dataSource);
		}
		catch (NamingException e) {
			throw new EJBException(e);
		}
		catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		}
		finally {
			logger.exiting(CLASS, "setSessionContext");
		}
	}

	/**
	 * Initialize the major info for this installation.
	 * The info contains method objects for find by primary key and create copy
	 * and new for each major present in the database. The info is cached
	 * locally for the lifetime of the session bean instance.
	 */
	private void initializeMajorInfos() {
		// majorInfos is assigned before the query runs, so its being non-null marks loading as
		// started and the majorinfo table is read at most once per bean instance.
		if(majorInfos == null) {
			try {
				Context context = new InitialContext();
				// createMajorInfo resolves each home as "ejb/" plus the stored JNDI name relative
				// to this environment context.
				Context environment = (Context)context.lookup("java:comp/env");

				majorInfos = new HashMap();
				majorInfosByName = new HashMap();

				Connection connection = dataSource.getConnection();
				PreparedStatement statement = null;
				ResultSet resultSet = null;
					
				try	{
						// Columns are read by position below, so the order in this select list
						// must stay in step with getInt(1) through getString(5).
						String sql = "SELECT major,majorname,contenthomejndiname,contenthomeclassname,contentclassname FROM majorinfo";
						logger.logp(Level.FINE, CLASS, "initializeMajorInfos", sql);

						statement = connection.prepareStatement(sql);
						resultSet = statement.executeQuery();
						while(resultSet.next()) {
							int major = resultSet.getInt(1);
							String majorName = resultSet.getString(2);
							String contentHomeJndiName = resultSet.getString(3);
							String contentHomeClassName = resultSet.getString(4);
							String contentClassName = resultSet.getString(5);
							// A row whose home cannot be found or fails the signature checks is
							// logged and skipped, so one misconfigured major does not stop the
							// others; that major later yields ObjectNotFoundException from
							// getInternalMajorInfo.
							try {
								InternalMajorInfo majorInfo =
									createMajorInfo(
										environment,
										major,
										majorName,
										contentHomeJndiName,
										contentHomeClassName,
										contentClassName);
								
								// Both maps point at the same InternalMajorInfo object; two rows
								// with the same majorname leave only the later one reachable by
								// name.
								majorInfos.put(new Integer(major), majorInfo);
								majorInfosByName.put(majorName, majorInfo);
							}
							catch(Exception e) {
								logger.logp(
									Level.SEVERE,
									CLASS,
									"initializeMajorInfos",
									"failed for major " + major,
									e);
							}
						}
					}
				finally {
					JDBCUtil.close(connection, statement, resultSet);
				}
			}
			catch(NamingException e) {
				throw new EJBException(e);
			}
			catch (SQLException e) {
				throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
			}

			// Collect the major ids, sorted.
			Set majorsSet = majorInfos.keySet();
			Iterator majorsIter = majorsSet.iterator();
			majorIds = new int[majorsSet.size()];
			for(int i = 0; majorsIter.hasNext(); ++i)
			{
				majorIds[i] = ((Integer)majorsIter.next()).intValue();
			}
			Arrays.sort(majorIds);
		}
	}

	/**
	 * Verifies a reflected method's parameters against the arguments this bean will pass. Counts
	 * must match, and each declared type must accept the required one, so a declared supertype
	 * passes: a parameter declared as Object accepts VersionedContentId, while one declared as a
	 * subclass of VersionedContentId fails. The failure is logged and thrown, which makes
	 * createMajorInfo reject the whole major.
	 */
	private void checkMethodParams(
		int major,
		String methodName,
		Class[] declaredParams,
		Class[] requiredParams)
		throws Exception {

		if(declaredParams.length != requiredParams.length) {
			String msg =
			    "method '"
				+ methodName
				+ "' for major "
				+ major
				+ " takes wrong num params (was "
				+ declaredParams.length
				+ ", expected "
				+ requiredParams.length
				+ ")";
			logger.logp(
				Level.SEVERE,
				CLASS,
				"checkMethodParams",
				msg);
			throw new Exception(msg);			
		}
		
		for(int i = 0; i < declaredParams.length; i++) {
			if(!declaredParams[i].isAssignableFrom(requiredParams[i])) {
				String msg = 
					"method '"
						+ methodName
						+ "' for major "
						+ major
						+ " does not accept "
						+ requiredParams[i].getName()
						+ " as param " + i;
				logger.logp(
					Level.SEVERE,
					CLASS,
					"checkMethodParams",
					msg);
				throw new Exception(msg);						
			}
		}
	}

	/**
	 * The check runs in the opposite direction to checkMethodParams: the declared return type must
	 * be the required type or a subtype, so that the (ContentLocal) casts after Method.invoke
	 * cannot fail.
	 */
	private void checkMethodReturn(
		int major,
		String methodName,
		Class declaredReturn,
		Class requiredReturn)
		throws Exception {

		if(!requiredReturn.isAssignableFrom(declaredReturn)) {
			String msg =
				"method '"
					+ methodName
					+ "' for major "
					+ major
					+ " does not return type assignable to "
					+ requiredReturn.getName();
			logger.logp(
				Level.SEVERE,
				CLASS,
				"checkMethodReturn",
				msg);
			throw new Exception(msg);						
		}
	}

	/**
	 * Each declared exception must be a subclass of at least one allowed type. With
	 * CreateException allowed, a declared DuplicateKeyException passes because it extends
	 * CreateException, while a declared RemoteException fails. Only the throws clause is
	 * inspected; undeclared runtime exceptions are not seen here.
	 */
	private void checkMethodExceptions(
		int major,
		String methodName,
		Class[] declaredExceptions,
		Class[] allowedExceptions)
		throws Exception {

		boolean allowed;

		for(int declaredIndex = 0; declaredIndex < declaredExceptions.length; declaredIndex++) {
			allowed = false;
			
			for(int allowedIndex = 0; allowedIndex < allowedExceptions.length; allowedIndex++) {
				if(allowedExceptions[allowedIndex].isAssignableFrom(declaredExceptions[declaredIndex])) {
					allowed = true;
					break;
				}
			}
			if(!allowed) {
				String msg =
					"method '"
						+ methodName
						+ "' for major "
						+ major
						+ " throws exception "
						+ declaredExceptions[declaredIndex]
						+ " which is not allowed";
				logger.logp(
					Level.SEVERE,
					CLASS,
					"checkMethodReturn",
					msg);
				throw new Exception(msg);						
			}
		}
	}

	/**
	 * Builds the cached description of one major. The home is looked up and narrowed to a class
	 * loaded through the thread's context class loader; then every public method of the home,
	 * inherited ones included, is scanned. Every create overload must have two or three parameters
	 * and pass all checks, otherwise the major is rejected; if several overloads qualify for one
	 * slot, the last one scanned wins. Missing create(newId), create(newId, oldId) or
	 * findByPrimaryKey also rejects the major.
	 */
	private InternalMajorInfo createMajorInfo(
		Context environment,
		int major,
		String majorName,
		String contentHomeJndiName,
		String contentHomeClassName,
		String contentClassName)
		throws Exception {
		InternalMajorInfo mi = new InternalMajorInfo();
		mi.major = major;
		mi.majorName = majorName;
		mi.contentHomeJndiName = contentHomeJndiName;

		Class homeClass;

		try {
			Object obj =
				environment.lookup("ejb/" + mi.contentHomeJndiName);
			// Loading with initialize=true through the context class loader finds classes packaged
			// with the application rather than with the server.
			homeClass = Class.forName(
					contentHomeClassName, true, Thread.currentThread().getContextClassLoader());
			mi.contentHome = PortableRemoteObject.narrow(obj, homeClass);
		}
		catch(NamingException e) {
			logger.logp(
				Level.SEVERE,
				CLASS,
				"createMajorInfo",
				"could not find content home '"
					+ mi.contentHomeJndiName
					+ "' specified for major "
					+ major);
			throw e;
		}
		catch(ClassNotFoundException e) {
			logger.logp(
				Level.SEVERE,
				CLASS,
				"createMajorInfo",
				"content home class '"
					+ contentHomeClassName
					+ "' specified for major "
					+ major
					+ " not found");
			throw e;
		}

		boolean foundCreateNew = false, foundCreateCopy = false, foundFindByPrimaryKey = false;

		Method[] methods = homeClass.getMethods();
		for(int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			String name = method.getName();

			if(name.equals("create")) {
				Class[] params = method.getParameterTypes();
				// Arity alone decides which slot a create method fills: two parameters mean a
				// fresh content, three mean a copy from an old version.
				if(params.length == 2) {
					// create(newId, caller)
					checkMethodParams(
						major, name, params,
						new Class[] { VersionedContentId.class, Caller.class });

					checkMethodReturn(
						major, name, method.getReturnType(), ContentLocal.class);

					checkMethodExceptions(
						major, name, method.getExceptionTypes(), new Class[] {
							CreateException.class, 
						});
					mi.createNew = method;
					foundCreateNew = true;
				}
				else if(params.length == 3) {
					// create(newId, oldId, caller)
					checkMethodParams(
						major, name, params,
						new Class[] { VersionedContentId.class,
									  VersionedContentId.class,
									  Caller.class });

					checkMethodReturn(
						major, name, method.getReturnType(), ContentLocal.class);

					checkMethodExceptions(
						major, name, method.getExceptionTypes(), new Class[] {
							CreateException.class,
						});
					mi.createCopy = method;
					foundCreateCopy = true;
				}
				else {
					String msg = "create() for major " + major + " takes wrong num params";
					logger.logp(
						Level.SEVERE, CLASS, "createMajorInfo",	msg);
					throw new Exception(msg);			
				}
			}
			else if(name.equals("findByPrimaryKey")) {
				// findByPrimaryKey(id)

				checkMethodParams(
					major, name, method.getParameterTypes(),
					new Class[] { VersionedContentId.class });

				checkMethodReturn(
					major, name, method.getReturnType(), ContentLocal.class);

				checkMethodExceptions(
					major, name, method.getExceptionTypes(),
					new Class[] {FinderException.class});

				mi.findByPrimaryKey = method;
				foundFindByPrimaryKey = true;
			}
		}

		// The content class name is exposed to callers of getMajorInfo under the key
		// "remoteInterface". The info is built before the checks below, but a failed check throws,
		// so it is then discarded.
		HashMap majorConfig = new HashMap();
		majorConfig.put("remoteInterface",
                contentClassName);
        mi.externalInfo = new MajorInfoEjbImpl(major, majorName, majorConfig);

		if(!foundCreateNew) {
			String msg =
				"could not find suitable create(newId) for major "
					+ major;
			logger.logp(Level.SEVERE, CLASS, "createMajorInfo", msg);
			throw new Exception(msg);
		}
		if(!foundCreateCopy) {
			String msg =
				"could not find suitable create(newId, oldId) for major "
					+ major;
			logger.logp(Level.SEVERE, CLASS, "createMajorInfo", msg);
			throw new Exception(msg);
		}
		if(!foundFindByPrimaryKey) {
			String msg =
				"could not find suitable findByPrimaryKey(id) for major "
					+ major;
			logger.logp(Level.SEVERE, CLASS, "createMajorInfo", msg);
			throw new Exception(msg);
		}

		return mi;
	}

	/**
	 * The installation management home was looked up in setSessionContext, which the container
	 * calls before ejbCreate, so it is available here.
	 */
	public void ejbCreate() throws CreateException {
		logger.entering(CLASS, "ejbCreate");
		try {
			installationManagementService = installationManagementServiceLocalHome.create();
		}
		finally {
			logger.exiting(CLASS, "ejbCreate");
		}
	}

	/**
	 * Unknown majors, including those skipped while loading, are reported as
	 * ObjectNotFoundException, a FinderException subclass, so callers can treat them like a
	 * missing content.
	 */
	private InternalMajorInfo getInternalMajorInfo(int major)
		throws FinderException {
		initializeMajorInfos();
		
		InternalMajorInfo majorInfo = (InternalMajorInfo)majorInfos.get(new Integer(major));

		if(majorInfo == null) {
			throw new ObjectNotFoundException("no major " + major);
		}
		
		return majorInfo;
	}

	/**
	 * Returns null for an unknown name; getMajorByName turns that into ObjectNotFoundException.
	 */
	private InternalMajorInfo getMajorInfoByName(String name) {
		initializeMajorInfos();
		return (InternalMajorInfo)majorInfosByName.get(name);
	}

	/**
	 * Invokes the major's two-argument create reflectively. InvocationTargetException is unwrapped
	 * so a CreateException from the home reaches the caller unchanged, which lets
	 * createContentInternal mark rollback; any other Exception is wrapped in EJBException, and an
	 * Error is wrapped together with its InvocationTargetException.
	 */
	private ContentLocal createContent(
		InternalMajorInfo majorInfo,
		VersionedContentId contentId,
		Caller caller)
		throws CreateException {
		try {
			return (ContentLocal)majorInfo.createNew.invoke(
					majorInfo.contentHome,
					new Object[] { contentId, caller });
		}
		catch(InvocationTargetException e) {
			Throwable targetException = e.getTargetException();

			if(targetException instanceof CreateException) {
				throw (CreateException)targetException;
			}
			else if(targetException instanceof Exception) {
				throw new EJBException((Exception)targetException);
			}
			else {
				throw new EJBException(e);
			}
		}
		catch(IllegalAccessException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * Same unwrapping as the two-argument variant, for create(newId, oldId, caller). Every failure
	 * is also logged as SEVERE before it leaves, and runtime exceptions are rethrown unchanged.
	 */
	private ContentLocal createContent(
		InternalMajorInfo majorInfo,
		VersionedContentId newContentId,
		VersionedContentId oldContentId,
		Caller caller)
		throws CreateException {

		try {
			return (ContentLocal)majorInfo.createCopy.invoke(
					majorInfo.contentHome,
					new Object[] { newContentId, oldContentId, caller });
		}
		catch(InvocationTargetException e) {
			logger.logp(Level.SEVERE, CLASS, "createContent", "got exception", e);
			
			Throwable targetException = e.getTargetException();
			
			if(targetException instanceof CreateException) {
				throw (CreateException) targetException;
			}
			else if(targetException instanceof Exception) {
				throw new EJBException((Exception)targetException);
			}
			else {
				throw new EJBException(e);
			}
		}
		catch(IllegalAccessException e) {
			logger.logp(Level.SEVERE, CLASS, "createContent", "got exception", e);
			throw new EJBException(e);
		}
		catch(RuntimeException e) {
			logger.logp(Level.SEVERE, CLASS, "createContent", "got exception", e);
			throw e;
		}
	}

	private ContentMetaDataLocal findLocalContentMetaDataByPrimaryKey(
		VersionedContentId metaDataId)
		throws FinderException {
		return contentMetaDataHome.findByPrimaryKey(metaDataId);
	}

	/**
	 * Reflective counterpart of createContent for the finder: a FinderException thrown by the
	 * home, such as ObjectNotFoundException, passes through unchanged, other exceptions are
	 * wrapped in EJBException.
	 */
	private ContentLocal findContentByPrimaryKey(
		InternalMajorInfo majorInfo,
		VersionedContentId contentId)
		throws FinderException {
		try {
			return (ContentLocal)majorInfo.findByPrimaryKey.invoke(
					majorInfo.contentHome, new Object[] { contentId });
		}
		catch(InvocationTargetException ex) {
			Throwable targetException = ex.getTargetException();
			if(targetException instanceof FinderException) {
				throw (FinderException)targetException;
			}
			else if(targetException instanceof Exception) {
				throw new EJBException((Exception)targetException);
			}
			else {
				throw new EJBException(ex);
			}
		}
		catch(IllegalAccessException e) {
			throw new EJBException(e);
		}
		finally {
			logger.exiting(CLASS, "findContentByPrimaryKey");
		}
	}

	public int getMajorByName(String name) throws FinderException {
		logger.entering(CLASS, "getMajorByName", name);

		try {
			InternalMajorInfo majorInfo = getMajorInfoByName(name);
			if (majorInfo == null) {
				throw new ObjectNotFoundException("no major with name " + name);
			}
			return majorInfo.major;
		}
		finally {
			logger.exiting(CLASS, "getMajorByName");
		}
	}

	/**
	 * Copying the keys into a TreeSet sorts the Integer majors, so the result is ordered by major:
	 * keys {7, 3} give the infos for 3 then 7. An installation with no usable majors yields an
	 * empty array.
	 */
	public MajorInfoEjbImpl[] getHandledMajors() {
		ArrayList tmpHandledMajors = new ArrayList();

		initializeMajorInfos();

		Iterator iterator = new TreeSet(this.majorInfos.keySet()).iterator();
		while (iterator.hasNext()) {
			InternalMajorInfo majorInfo =
				(InternalMajorInfo) this.majorInfos.get(iterator.next());
			tmpHandledMajors.add(majorInfo.externalInfo);
		}

		return (MajorInfoEjbImpl[]) tmpHandledMajors.toArray(new MajorInfoEjbImpl[0]);
	}

	public MajorInfoEjbImpl getMajorInfo(int major) throws FinderException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getMajorInfo", new Integer(major));
		}

		try {
			InternalMajorInfo majorInfo = getInternalMajorInfo(major);
			return majorInfo.externalInfo;
		}
		finally {
			logger.exiting(CLASS, "getMajorInfo");
		}
	}

	/**
	 * Finds the UserData content whose login name matches, compared in upper case, and lets the
	 * content bean refresh its attributes. The meta data is locked to the transaction before the
	 * content is read, and a new version is committed only when the content reports a change.
	 * Returns false both when no user matches and when nothing changed; a null loginName fails at
	 * toUpperCase.
	 */
	public boolean refreshLdapAttributes(String loginName, Caller caller) 
		throws 	FinderException, LockException, PermissionDeniedException, InvalidSessionKeyException {
			
		int userDataMajor = getUserDataMajorId();
		
		// Find the user with this loginName
		String sqlStr = SELECT_CONTENT_ID_BY_USER_LOGIN_NAME;
		
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
			
		try {
			logger.fine(sqlStr);
			connection = dataSource.getConnection();

			statement = connection.prepareStatement(sqlStr);
			// Binding order must match the placeholders of SELECT_CONTENT_ID_BY_USER_LOGIN_NAME:
			// the UserData major first, then the upper-cased login name.
			statement.setInt(1, userDataMajor);
			statement.setString(2, loginName.toUpperCase());
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
			
				// Only the first matching row is used; its two columns become the minor and the
				// version of the user's content id.
				VersionedContentId userDataContentId = new VersionedContentId(userDataMajor,resultSet.getInt(1) ,resultSet.getInt(2));
				
				VersionedContentId metaDataId =
					userDataContentId.getMetaDataVersionId();

				ContentMetaDataLocal metaData =
					findLocalContentMetaDataByPrimaryKey(metaDataId);

				metaData.lockToTx();
				
				UserDataLocal userData = (UserDataLocal)getContent(userDataContentId);
				
				boolean dataChanged = userData.refreshLdapAttributes();
				
				if(dataChanged){
					// Commits under the version of the id read from the database, the same version
					// whose content was just refreshed.
					metaData.commitNewContentVersion(userDataContentId.getVersion(), caller);
				}				
				
				return dataChanged;
			}
			else {
				return false;
			}
		}
		catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		}
		finally {
			JDBCUtil.close(connection, statement, resultSet);
		}	
	}
	
	/**
	 * Resolves the major's cached home and calls its findByPrimaryKey; an unknown major raises
	 * ObjectNotFoundException before any finder call.
	 */
	public ContentLocal getContent(VersionedContentId contentId)
		throws FinderException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getContent", new Object[] { contentId });
		}

		try {
			InternalMajorInfo majorInfo =
				getInternalMajorInfo(contentId.getMajor());

			return findContentByPrimaryKey(majorInfo, contentId);
		}
		finally {
			logger.exiting(CLASS, "getContent");
		}
	}
							
	/**
	 * Creates a content through createContentInternal and, when securityParentId is given, records
	 * it on the new content's meta data. The id returned is the one the created bean reports,
	 * which can differ from newContentId after minor allocation and version assignment. Runtime
	 * failures are logged before being rethrown; entry and exit are traced under the name
	 * createContent.
	 */
	public VersionedContentId createLockedContent(
		VersionedContentId newContentId,
		VersionedContentId oldContentId,
        ContentId securityParentId,
		Caller caller)
		throws FinderException, CreateException, LockException,
				PermissionDeniedException, InvalidSessionKeyException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(
				CLASS,
				"createContent",
				new Object[] { newContentId, oldContentId, caller });
		}

		try {
			try
			{
			    // The requested id may carry minor -2 or a non-concrete version, so the actual id
			    // is read back from the bean instead of reused from the argument.
			    ContentLocal content = createContentInternal(newContentId, oldContentId, caller);
			    
			    VersionedContentId contentId = content.getContentId();
			    
		        if (securityParentId != null) {
                    ContentMetaDataLocal meta = findLocalContentMetaDataByPrimaryKey(contentId.getMetaDataVersionId()); 
                    
                    meta.setSecurityParentId(securityParentId, caller);
		        }
		        
		        return contentId;
			}
			catch(RuntimeException e) {
				logger.logp(Level.SEVERE, CLASS, "createContent", "got exception", e);
				throw e;
			}			
		}
		finally {
			logger.exiting(CLASS, "createContent");
		}
	}

	/**
	 * Validates the new id, resolves the old id to a concrete version, finds or creates the meta
	 * data, opens a new version on it and finally creates the content bean. The steps must run in
	 * this order: the meta data id depends on the final minor, beginNewContentVersion needs the
	 * meta data, and the content bean is created with the version it returns. Checked failures
	 * mark the transaction rollback-only so rows written by the earlier steps are not committed.
	 */
	private ContentLocal createContentInternal(VersionedContentId newContentId,
			VersionedContentId oldContentId, Caller caller) throws FinderException,
			CreateException, LockException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			// Checked before any conversion, since toVersionedContentId maps null to null and the
			// checks below would then fail with a NullPointerException instead.
			if (newContentId == null) {
				throw new CreateException("newContentId was null");
			}

			// External, tag and plain ids are turned into VersionedContentId here; an external id
			// can trigger a database lookup, and a null old id stays null.
			oldContentId = toVersionedContentId(oldContentId, caller);

			newContentId = toVersionedContentId(newContentId, caller);

			int newMajor = newContentId.getMajor();
			if (newMajor < 0) {
				throw new CreateException(
						"Invalid major in new id (was "
								+ ContentId.majorString(newMajor) + ")");
			}
			int newMinor = newContentId.getMinor();
			// Negative minors are rejected except -2, which below means a fresh minor is allocated
			// with getNewMinor.
			if (newMinor < 0 && newMinor != -2) {
				throw new CreateException("Invalid new minor (was "
						+ ContentId.minorString(newMinor) + ")");
			}
			int newVersion = newContentId.getVersion();
			// NEW_VERSION and UNVERSIONED_VERSION are always accepted; a non-negative version only
			// when explicit versions are enabled. With the flag off and version 5 the message
			// reads "Version must be NEW_VERSION or UNVERSIONED_VERSION (was ...)"; with it on,
			// "Version must be NEW_VERSION, UNVERSIONED_VERSION, or >= MIN_VERSION (was ...)".
			if (newVersion != VersionedContentId.NEW_VERSION &&
			    newVersion != VersionedContentId.UNVERSIONED_VERSION &&
			    !(allowContentCreationWithExplicitVersion &&
			      newVersion >= 0)) {
				StringBuffer msg = new StringBuffer("Version must be NEW_VERSION");
				if (allowContentCreationWithExplicitVersion) {
					msg.append(",");
				} else {
					msg.append(" or");
				}
				msg.append(" UNVERSIONED_VERSION");
				if (allowContentCreationWithExplicitVersion) {
					msg.append(", or >= MIN_VERSION");
				}
				msg.append(" (was ");
				msg.append(VersionedContentId.versionString(newVersion));
				msg.append(")");
				
				throw new CreateException(new String(msg));
			}

			/*
			 * Look up the version info of the old content version.
			 */
			VersionInfo oldVersionInfo = null;

			// The old version info is looked up only when the old id names a version other than
			// -99 and UNDEFINED_VERSION; otherwise oldVersionInfo stays null and the plain create
			// path is used.
			if (oldContentId != null
					&& oldContentId.getVersion() != -99
					&& oldContentId.getVersion() != VersionedContentId.UNDEFINED_VERSION) {
				VersionedContentId oldMetaDataId = toVersionedContentId(
						oldContentId, caller).getMetaDataVersionId();

				ContentMetaDataLocal metaData = findLocalContentMetaDataByPrimaryKey(oldMetaDataId);

				int version = oldContentId.getVersion();
				int branch = oldContentId.getBranch();
				// Passing the branch lets the meta data resolve a symbolic version to a concrete
				// version info.
				oldVersionInfo = metaData.getVersionInfo(version, branch);
				// A concrete old id that does not exist is an error, but a symbolic one that
				// resolves to nothing is kept without a version, so creation continues as a fresh
				// content rather than a copy.
				if (oldVersionInfo == null) {
					if (!oldContentId.isSymbolicId()) {
						throw new ObjectNotFoundException(
								"No such content version: " + oldContentId);
					}

					oldContentId = oldContentId.getOtherVersionId(VersionedContentId.UNDEFINED_VERSION);
				} else {
					// Replaces the symbolic or concrete version with the one stored in the version
					// info, so the copy is made from a definite version.
					oldContentId = new VersionedContentId(oldContentId,
							oldVersionInfo.getVersion());
				}
			}

			int major = newContentId.getMajor();
			int minor = newContentId.getMinor();

			InternalMajorInfo majorInfo = getInternalMajorInfo(major);

			boolean createNewMinor = minor == -2;
			if (createNewMinor) {
				// The new minor is allocated through the majorinfo row of this major before the
				// meta data id is derived from the new content id.
				minor = getNewMinor(major);

				// remember that version may be UNVERSIONED_VERSION
				newContentId = new VersionedContentId(major, minor, newContentId
						.getVersion());
			}

			// Computed from the version as given, before the version is replaced by the one
			// beginNewContentVersion assigns.
			boolean unversioned =
					newVersion == VersionedContentId.UNVERSIONED_VERSION;
			
			/*
			 * Find meta data, or create a new.
			 */

			VersionedContentId contentMetaDataId = toVersionedContentId(
					newContentId, caller).getMetaDataVersionId();

			ContentLocal newContent;

			ContentMetaDataLocal metaData = null;

			// For a caller-chosen minor the meta data must already exist, unless explicit-minor
			// creation is allowed globally or for this major, in which case it is created below
			// like a fresh minor.
			if (!createNewMinor) {
				try {
					metaData = findLocalContentMetaDataByPrimaryKey(contentMetaDataId);
				} catch (FinderException e) {
					if (allowContentCreationWithExplicitMinor
							|| temporaryAllowContentCreationWithExplicitMinor(major)) {
						createNewMinor = true;
					} else {
						throw e;
					}
				}
			}

			// With an old id the new meta data is created from the old meta data id; this also
			// happens when the old id carries -99 or UNDEFINED_VERSION, since that id is only
			// cleared further down.
			if (createNewMinor) {
				if (oldContentId != null) {
					metaData = contentMetaDataHome.create(contentMetaDataId,
							oldContentId.getMetaDataVersionId());
				} else {
					metaData = contentMetaDataHome.create(contentMetaDataId);
				}
			}

			/*
			 * Create content version info.
			 */

			int branch = 0;
			// Branch resolution: start at 0; when the old id is the same content ignoring version,
			// inherit the old version's created-on branch, then let a BranchContentId old id
			// override it, and finally let a BranchContentId new id override both. Example: old
			// version created on branch 2, plain old id, new BranchContentId on branch 5 gives
			// branch 5.
			boolean basedOnOldVersionOfSameContent = ((oldContentId != null) 
			        && oldContentId.equalsIgnoreVersion(newContentId));

			// process old content id or its version info
			if (basedOnOldVersionOfSameContent) {

				if (oldVersionInfo != null) {
					branch = oldVersionInfo.getCreatedOnBranch();
				}
				
				// old content id overrides branch in old version info
				if (oldContentId instanceof BranchContentId) {
					branch = oldContentId.getBranch();
				}
			}

			// new content id overrides branch inherited from old content id
			if (newContentId instanceof BranchContentId) {
				branch = newContentId.getBranch();
			}

			// After the branch is settled, an old id with version -99 or UNDEFINED_VERSION is
			// dropped so it does not become the old version passed below.
			if (oldContentId != null) {
				if (oldContentId.getVersion() == -99
						|| oldContentId.getVersion() == VersionedContentId.UNDEFINED_VERSION) {
					oldContentId = null;
					basedOnOldVersionOfSameContent = false;
				}
			}

			// The old version is passed only when the new version continues the same content; any
			// other case passes -99.
			int oldVersion;
			if (basedOnOldVersionOfSameContent) {
				oldVersion = oldContentId.getVersion();
			} else {
				oldVersion = -99;
			}

			// Negative versions here are NEW_VERSION or UNVERSIONED_VERSION, for which the meta
			// data assigns the number; an explicit non-negative version is handed to the meta data
			// as is.
			if (newVersion < 0) {
					// create with new version
					newVersion = metaData.beginNewContentVersion(oldVersion,
							branch, unversioned, caller);
			} else {
				// create with explicit version
				metaData.beginNewContentVersion(newVersion, oldVersion,
						branch, unversioned, caller);
			}

			// From here the id carries the concrete version the meta data opened, and the content
			// bean is created with it.
			newContentId = new VersionedContentId(newContentId, newVersion);

			/*
			 * Create new content.
			 */

			if (oldVersionInfo != null) {
				// The copy constructor is used only when a concrete old version was found; that
				// old content may belong to a different content than the new one.
				newContent = createContent(majorInfo, newContentId, oldContentId, caller);
			} else {
				newContent = createContent(majorInfo, newContentId, caller);
			}
			return newContent;
		}
		catch(SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		}
		catch (FinderException e) {
			ctx.setRollbackOnly();
			throw e;
		}
		catch (CreateException e) {
			ctx.setRollbackOnly();
			throw e;
		}
		catch (LockException e) {
			ctx.setRollbackOnly();
			throw e;
		}
		catch (PermissionDeniedException e) {
			ctx.setRollbackOnly();
			throw e;
		}
		catch (InvalidSessionKeyException e) {
			ctx.setRollbackOnly();
			throw e;
		}
	}
	
	
	/**
	 * Reads the per-major configuration component for create-with-minor. Boolean.valueOf returns
	 * true only for "true" ignoring case, so a missing (null) or other value disallows creation.
	 */
	private boolean temporaryAllowContentCreationWithExplicitMinor(int major) {
	    try {
		    MajorConfigRead majorConfig = new MajorConfigRead();
		    majorConfig.init(this.dataSource);
		    majorConfig.initMajorConfigVersion(major);

	    	String param = majorConfig.getComponent("dorvavia.MajorConfig", "dorvavia.CreateWithMinor");
		    	
	    	return Boolean.valueOf(param).booleanValue();
	    } catch (SQLException e) {
	    	throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
	    }
	}
	
    /**
     * Obtains the next minor from JDBCUtil.getNewIdAndLock on the nextminor column of this major's
     * majorinfo row, using a connection of its own that is closed in the finally block; the long
     * result is narrowed to int.
     */
    private int getNewMinor(int major) throws SQLException
    {
        int minor;
		Connection connection = dataSource.getConnection();
									
		try
		{
		    minor = (int) JDBCUtil.getNewIdAndLock(connection, "majorinfo",
				     		   				      "nextminor",
											      "major",
											      major);
		}
		finally
		{
			JDBCUtil.close(connection);
		}
		return minor;
    }
    
	/**
	 * Remove all versions of a content and contentmetadata.
	 * Return an array containing the ids of the removed objects.
	 * @throws LockException - on error
	 */
	public VersionedContentId[] removeContent(ContentId contentId, Caller caller)
		throws FinderException, RemoveException, LockException,
				PermissionDeniedException, InvalidSessionKeyException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(
				CLASS, "removeContent", new Object[] { contentId, caller });
		}

		try {
			VersionedContentId contentMetaDataId =
				toVersionedContentId(contentId, caller).getMetaDataVersionId();

			ContentMetaDataLocal metaData =
				findLocalContentMetaDataByPrimaryKey(contentMetaDataId);

			// The version list is read once; versions added after this call are not removed by
			// this loop.
			VersionInfo[] versionInfos = metaData.getVersionInfos();

			VersionedContentId[][] removedByVersion = new VersionedContentId[versionInfos.length][];
			VersionedContentId vid;
			int totalLength = 0;

			// Each removeContentVersion call returns one id, or two when it removes the last
			// version together with the meta data. Example: versions 1 and 2 give [v1] and [meta,
			// v2], which are flattened to [v1, meta, v2].
			for (int i = 0; i < versionInfos.length; i++) {
				// Copies major and minor from the meta data id and puts in the concrete version of
				// this entry.
				vid = new VersionedContentId(contentMetaDataId, versionInfos[i].getVersion());
				removedByVersion[i] = removeContentVersion(vid, caller);
				totalLength += removedByVersion[i].length;
			}

			int j = 0;
			VersionedContentId[] removed = new VersionedContentId[totalLength];

			for (int i = 0; i < versionInfos.length; i++) {
				System.arraycopy(removedByVersion[i], 0, removed, j, removedByVersion[i].length);
				j += removedByVersion[i].length;
			}

			return removed;
		}
		finally {
			logger.exiting(CLASS, "removeContent");
		}
	}

	/**
	 * Removes one version: a symbolic id is first translated to a concrete one, the caller takes
	 * the lock if not already holding it, the version row and the content bean are removed, and
	 * the meta data home is told about the removal. When no versions remain, the meta data itself
	 * is removed and its id is returned first, ahead of the version id. Remove and lock failures
	 * mark the transaction rollback-only.
	 */
	public VersionedContentId[] removeContentVersion(
		VersionedContentId vid,
		Caller caller)
		throws FinderException, RemoveException, LockException,
				PermissionDeniedException, InvalidSessionKeyException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(
				CLASS, "removeContentVersion", new Object[] { vid, caller });
		}

		try {
			if (vid.isSymbolicId()) {
				vid = translateSymbolicContentId(vid, caller);
			}

			// Loaded before any change, so a missing content fails before the lock is taken or the
			// version row is touched.
			ContentLocal content = getContent(vid);
			VersionedContentId contentMetaDataId = vid.getMetaDataVersionId();
			int version = vid.getVersion();

			ContentMetaDataLocal thisMetaData =
				findLocalContentMetaDataByPrimaryKey(contentMetaDataId);

			if (!thisMetaData.isLocked(version, caller)) {
				// Lock to remove version.
				thisMetaData.lock(version, -1L, caller);
			}

			// Read before removeVersion so it can still be passed to contentRemoved after the
			// version is gone.
			VersionInfo versionInfo = thisMetaData.getVersionInfo(version);

			/*
			 * Delete the version.
			 */
			thisMetaData.removeVersion(version, caller);
			/*
			 * Remove the specific content version.
			 */
			content.remove();
			contentMetaDataHome.contentRemoved(vid, versionInfo, caller);

			/*
			 * If content meta data has no versions left, remove it.
			 */
			if (thisMetaData.getVersionInfos().length == 0) {
				// Read before remove() for the same reason: the notification below needs it once
				// the bean no longer exists.
				VersionInfo metaDataVersionInfo =
					thisMetaData.getVersionInfo(VersionedContentId.META_DATA_VERSION);

				thisMetaData.remove();
				contentMetaDataHome.contentRemoved(
					contentMetaDataId, metaDataVersionInfo, caller);

				return new VersionedContentId[] { contentMetaDataId, vid };
			}

			return new VersionedContentId[] { vid };
		}
		catch (RemoveException e) {
			ctx.setRollbackOnly();
			throw e;
		}
		catch (LockException e) {
			ctx.setRollbackOnly();
			throw e;
		}
		finally {
			logger.exiting(CLASS, "removeContentVersion");
		}
	}

	/**
	 * Count mode of findContent returns a one-element list holding the summed COUNT result as an
	 * Integer.
	 */
	public int countContentIdsBySearchExpression(SearchExpression searchExpr, Caller caller)
		throws FinderException {
    	List count = (List) findContent(searchExpr, true);
    	
    	return (((Integer) count.get(0)).intValue());
    }

	
	/**
	 * ReferringTo expressions that carry only exact or absent group and name conditions are
	 * answered by the hand-built SQL of getReferringContentIds; every other expression goes
	 * through the general search. The cast of its result succeeds because getReferringContentIds
	 * creates its arrays as VersionedContentId[].
	 */
	public VersionedContentId[] findContentIdsBySearchExpression(
		SearchExpression searchExpr,
		Caller caller)
		throws FinderException, PermissionDeniedException, InvalidSessionKeyException
  {
		if(ReferringTo.class.isInstance(searchExpr))
		{
			ReferringTo rt = (ReferringTo)searchExpr;
			
			String group = rt.group;
   			int groupOp = rt.getGroupOp();
			
			String name = rt.name;
			int nameOp = rt.getNameOp();
          
        	// A group of just "%" with operator 7 means no group condition. Example: group "%"
        	// with operator 7 and name "title" with operator 1 end up as group null, both
        	// operators 1, so the shortcut runs with name "title" only.
        	if(groupOp == 7 && "%".equals(group))
        	{
        		group = null;
        		groupOp = 1;
        	}

        	if(nameOp == 7 && "%".equals(name))
        	{
        		name = null;
        		nameOp = 1;
        	}
        	      	
			// Passing UNDEFINED_VERSION as version flag makes getReferringContentIds return
			// referring versions from the versioninfo table without a latest, tag or meta data
			// filter.
			if(groupOp == 1 &&
			   nameOp == 1)
			{
				return (VersionedContentId[]) getReferringContentIds(
					rt.referringTo, VersionedContentId.UNDEFINED_VERSION, group, name, caller);
			}
		}
	  
    Collection contentIds = findContent(searchExpr, false);
    return (VersionedContentId[]) contentIds.toArray(new VersionedContentId[contentIds.size()]);
  }

	/**
	 * Paged search: the limit is wrapped around the expression here, so one already present would
	 * clash. When no sort order is given, ascending content id order is added so consecutive pages
	 * see the same ordering; limit 20 with offset 40 then yields the 41st to 60th ids.
	 */
	public VersionedContentId[] findContentIdsBySearchExpression(
		SearchExpression searchExpr, int limit, int offset, Caller caller)
		throws FinderException, PermissionDeniedException, InvalidSessionKeyException {
		if (searchExpr instanceof SearchExpression.Limit) {
			throw new IllegalArgumentException("Can't have limit in expression " +
							   " when calling method with limit as parameter");
		}

		if (!searchExpr.hasSortOrder()) {
			searchExpr = OrderByContentId.ascending(searchExpr);
		}

		searchExpr = SearchExpression.limit(limit, offset, searchExpr);

		return findContentIdsBySearchExpression(searchExpr, caller);
	}

	/**
	 * Resolves a symbolic version such as a latest or tag version to the concrete version stored
	 * in the meta data, keeping major and minor. A null id, a missing version or a meta data bean
	 * that vanished all surface as ObjectNotFoundException.
	 */
	private VersionedContentId translateSymbolicContentId(
		ContentId contentId,
		Caller caller)
		throws FinderException, PermissionDeniedException, InvalidSessionKeyException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(
				CLASS,
				"translateSymbolicContentId",
				new Object[] { contentId, caller });
		}

		VersionedContentId result = null;

		try {
			/*
			 * First, verify that the content exists.
			 */
			if (contentId == null) {
				throw new ObjectNotFoundException(
					"Can not translate contentId = null");
			}

			VersionedContentId versionedContentId =
				toVersionedContentId(contentId, caller);
			VersionedContentId contentMetaDataId =
				versionedContentId.getMetaDataVersionId();

			ContentMetaDataLocal metaData =
				findLocalContentMetaDataByPrimaryKey(contentMetaDataId);

			VersionInfo versionInfo =
				metaData.getVersionInfo(
					versionedContentId.getVersion(),
					versionedContentId.getBranch());

			if (versionInfo == null) {
				throw new ObjectNotFoundException(
					"No such content version " + versionedContentId);
			}

			result =
				new VersionedContentId(
					versionedContentId,
					versionInfo.getVersion());

			return result;
		}
		catch(NoSuchObjectLocalException e) {
			throw new ObjectNotFoundException("No such content " + contentId);
		}
		finally {
			logger.exiting(CLASS, "translateSymbolicContentId", result);
		}
	}

	/**
	 * Looks up the content that holds an external id and returns it with the version from uid, or
	 * null when nothing matches. Only the first row is used. A major or minor of -1 in uid accepts
	 * any value; otherwise a mismatch is a FinderException rather than null.
	 */
	public VersionedContentId findContentIdByExternalId(
		ExternalContentId uid, Caller caller)
		throws FinderException, PermissionDeniedException, InvalidSessionKeyException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(
				CLASS,
				"findContentIdByExternalId",
				new Object[] { uid, caller });
		}

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		VersionedContentId result = null;
		
		try {
			try {
				String externalIdStr = uid.getExternalId();
				
				if (externalIdStr == null) {
					// We can't match with null.
					return null;
				}
				
				// The encoded form is what is stored, so the length limit below is checked on it
				// rather than on the raw string.
				String encodedExternalIdStr =
					JDBCUtil.encodeString(externalIdStr);
				
				// Returning null without a query is safe since a stored external id cannot be
				// longer than 128 characters after encoding.
				if (encodedExternalIdStr.length() > 128) {
					// Text was too long, there cannot be a match in the db.
					return null;
				}
				connection = dataSource.getConnection();

				statement =
					connection.prepareStatement(
							ContentMetaDataSQL.SEARCH_EXTERNALID_SQL);

				statement.setString(1, encodedExternalIdStr);

				resultSet = statement.executeQuery();

				if (resultSet.next()) {
					int major = resultSet.getInt(1);
					int minor = resultSet.getInt(2);

					if (uid.getMajor() != -1 
							&& uid.getMajor() != major) {
						throw new FinderException(
								"Matching content has wrong major (" + major + ")");
					}
					else if (uid.getMinor() != -1 
							&& uid.getMinor() != minor) {

						throw new FinderException(
								"Matching content has wrong minor (" + minor + ")");
					}
					else {
						result =
							new VersionedContentId(
								major,
								minor,
								uid.getVersion());
					}
				}
				else {
					result = null;
				}

				return result;
			}
			catch (SQLException e) {
				throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
			}
		}
		finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, "findContentIdByExternalId", result);
		}
	}

	public ContentId[] getSecurityChildren(ContentId contentId, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
  {
      // Security children are the meta data versions that refer to contentId through the meta
      // data's securityParentId attribute; their versions are replaced with UNDEFINED_VERSION so
      // callers get version-less ids.
      ContentId[] retVal = getReferringContentIds(contentId, VersionedContentId.META_DATA_VERSION, "dorvavia.ContentMetaData", "securityParentId", caller);
      
      for (int i = 0; i < retVal.length; i++) {
          retVal[i] = retVal[i].getOtherVersionId(VersionedContentId.UNDEFINED_VERSION);
      }
      
      return retVal;
  }
	
	/**
	 * Lists locks from the contentlocks table that the SQL selects for the current time. Database
	 * errors are logged through EjbUtil.severe and the locks read so far are returned instead of
	 * an exception.
	 */
	public LockInfo[] getActiveLocks(CMSubject subject) {
	    Connection connection = null;
	    PreparedStatement statement = null;
	    ResultSet resultSet = null;
	    
	    ArrayList locks = new ArrayList();
 
        try {
            connection = dataSource.getConnection();
            
			statement =
				connection.prepareStatement(
						ContentMetaDataSQL.SELECT_ACTIVE_LOCKS_SQL);
			// The time is bound in whole seconds, truncated to int, to match the seconds stored in
			// the table.
			statement.setInt(1, (int) (System.currentTimeMillis() / 1000));
			
            resultSet = statement.executeQuery();
			
            while (resultSet.next()) {
                int major = resultSet.getInt(1);
                int minor = resultSet.getInt(2);
                String userId = resultSet.getString(3);
                String sessionKey = resultSet.getString(4);
                // Multiplying by 1000L promotes the int column to long before the multiplication,
                // so a value such as 3000000 seconds becomes 3000000000 ms without int overflow.
                long lockTimeout = resultSet.getInt(5) * 1000L;

                locks.add(new StdLockInfo(
                              new StdContentId(major, minor),
                              new StdCMSubject(userId, sessionKey, null),
                              lockTimeout));
            }
        } catch (SQLException e) {
            Exception e2 = SqlExceptionHandler.convertSqlExceptionToEjbException(e);

            EjbUtil.severe("Could not get information from 'contentlocks' table: " +
                       e.getMessage(), e2, logger);
        } finally {
            JDBCUtil.close(connection, statement, resultSet);
        }

        return (LockInfo[]) locks.toArray(new LockInfo[locks.size()]);
	}
	
	/**
	 * Find all content ids that refer to the content that contentId points
	 * to.
	 * 
	 * @param contentId the content we want referrers to
	 * @param versionFlag the version that refers to the requested content must
	 *          have
	 * @param groupPattern the group the referring attribute must have
	 * @param namePattern the name the referring attribute must have
	 * @param caller the calling user
	 * @return an array of id:s
	 * @throws FinderException if an external content id can not be resolved
	 */
	public ContentId[] getReferringContentIds(ContentId contentId,
			int versionFlag, String groupPattern, String namePattern,
			Caller caller) throws FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getReferringContentIds", new Object[] {contentId,
					new Integer(versionFlag), groupPattern,
					namePattern, caller});
		}
		
		ContentId result[] = null;
		
		try {
			// emptyStringStoredAsNull is read below, so the capability flags must be probed first;
			// null lets the probe take its own connection.
			ensureCheckedDBCapabilities(null);
			
			VersionedContentId versionedContentId = toVersionedContentId(contentId,
			  																															 caller);
			// A null id leaves major and minor at -1 and version UNDEFINED_VERSION, so no
			// refmajor, refminor or refversion conditions are added below.
			int major =
					versionedContentId != null ? versionedContentId.getMajor() : -1;
			int minor =
					versionedContentId != null ? versionedContentId.getMinor() : -1;
			int version =
					versionedContentId != null ? versionedContentId.getVersion()
							: VersionedContentId.UNDEFINED_VERSION;
			
			boolean needDistinct = namePattern == null || groupPattern == null;
			// Only meta data references are read straight from contentref; every other flag goes
			// through versioninfo to find which content versions use the matching contentref rows.
			boolean needVersionInfo = versionFlag != VersionedContentId.META_DATA_VERSION;
			boolean needAttributeId = namePattern != null || groupPattern != null;
	    boolean needMinorInfo = versionFlag ==  VersionedContentId.LATEST_COMMITTED ||
	    						 versionFlag ==  VersionedContentId.LATEST; 
	    boolean needTagInfo = TagContentId.isTagVersion(versionFlag);

			// Holds the bind values in the same order the ? placeholders are appended; join
			// parameters come first because the joins are appended before WHERE, and the binding
			// loop below relies on that order.
			ArrayList parameters = new ArrayList();
			
			// Example: id (5, 7) with UNDEFINED_VERSION, flag META_DATA_VERSION, group g, name n
			// builds "SELECT cr.major,cr.minor,cr.version FROM contentref cr INNER JOIN
			// attributeid ai ON ai.id=cr.attributeid WHERE cr.refmajor=? AND cr.refminor=? AND
			// ai.attribgroup=? AND ai.name=? AND cr.version=?" with parameters 5, 7, encoded g,
			// encoded n and META_DATA_VERSION.
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			
			// Without both group and name several attributes may yield the same row.
			if (needDistinct) {
				sql.append("DISTINCT ");
			}
			
			// if needVersionInfo, extract results from the versioninfo table;
			// contentrefsversion still must be checked for matching version.
			// otherwise, extract results directly from the contentref table.
			 
			String returnTableAlias = needVersionInfo ? "vi" : "cr";
			
			sql.append(returnTableAlias).append(".").append("major").append(",");
			sql.append(returnTableAlias).append(".").append("minor").append(",");
			sql.append(returnTableAlias).append(".").append("version");

			sql.append(" FROM ");
			
			if (needVersionInfo) {
				sql.append("versioninfo");				
			}
			else {
				sql.append("contentref");
			}
			sql.append(" ").append(returnTableAlias).append(" ");
			
			// contentrefsversion in versioninfo names the contentref rows belonging to a content
			// version, so references are matched per version.
			if (needVersionInfo) {
				sql.append("INNER JOIN ").
					append("contentref");
				sql.append(" cr ON cr.").append("major").append("=vi.");
				sql.append("major").append(" AND cr.").append("minor");
				sql.append("=vi.").append("minor").append(" AND cr.");
				sql.append("version").append("=vi.").append("contentrefsversion").append(" ");
			}

			if (needAttributeId) {
				// ... then we need to check group and name attributes.
				sql.append("INNER JOIN ").append("attributeid");
				sql.append(" ai ON ai.").append("id").append("=cr.");
				sql.append("attributeid").append(" ");
			}
			
			// The minor info is joined on branch 0, so latest and latest-committed filters apply
			// to that branch.
			if (needMinorInfo) {
				sql.append("INNER JOIN ").append("minorinfo");
				sql.append(" mi ON mi.").append("major").append("=");
				sql.append(returnTableAlias).append(".").append("major");
				sql.append(" AND mi.").append("minor").append("=");
				sql.append(returnTableAlias).append(".").append("minor");
				sql.append(" AND mi.").append("branch").append("=? ");
				
				parameters.add(new Integer(0));
			}

			// The tag join uses the tag's code from TagContentId.code, and the version comparison
			// at the end of the WHERE clause picks the tagged version.
			if(needTagInfo) {
				sql.append("INNER JOIN ").append("taginfo");
				sql.append(" ti ON ti.").append("major").append("=");
				sql.append(returnTableAlias).append(".").append("major");
				sql.append(" AND ti.").append("minor").append("=");
				sql.append(returnTableAlias).append(".").append("minor");
				sql.append(" AND ti.").append("tagid").append("=? ");
				parameters.add(new Integer(TagContentId.code(versionFlag)));
			}
									
			sql.append("WHERE ");
			
			boolean hasAddedCondition = false;
       
			if (major != -1) {
				sql.append("cr.").append("refmajor").append("=?");
				parameters.add(new Integer(major));
				hasAddedCondition = true;
			}
			
			if (minor != -1) {
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}
				
				sql.append("cr.").append("refminor").append("=?");
				parameters.add(new Integer(minor));
			}
			
			if (groupPattern != null) {
				String encodedGroupName = JDBCUtil.encodeString(groupPattern);
        // A group name longer than the column cannot exist in the database, so an empty result is
        // returned without a query.
        if (encodedGroupName.length() > attributeIdUtil.getGroupNameColumnSize()) {
          // Long group names are impossible. There will be no hits.
          result = new VersionedContentId[0];
          return result;
        }
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}
				
				sql.append("ai.").append("attribgroup");
				
				// Where the database stores empty strings as NULL, equality with "" would never
				// match, so IS NULL is used and no parameter is bound.
				if (emptyStringStoredAsNull && encodedGroupName.equals("")) {
					sql.append(" IS NULL");
				}
				else {
					sql.append("=?");
					parameters.add(encodedGroupName);
				}
			}
			
			if (namePattern != null) {
				String encodedName = JDBCUtil.encodeString(namePattern);
        // Same column-size short cut as for the group name, using the name column size.
        if (encodedName.length() > attributeIdUtil.getNameColumnSize()) {
          // Too long values can not be present in the database.
          result = new VersionedContentId[0];
          return result;
        }
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}

				sql.append("ai.").append("name");

				if (emptyStringStoredAsNull && encodedName.equals("")) {
					sql.append(" IS NULL");
				}
				else {
					sql.append("=?");
					parameters.add(encodedName);
				}
			}
			
			// Example: version 3 adds "(cr.refversion<? OR cr.refversion=?)" with 0 and 3; a
			// negative target version adds only "(cr.refversion<?)" with 0.
			if (version != VersionedContentId.UNDEFINED_VERSION) {
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}
				
                // accept references with a negative version and, for a concrete
                // version, references to exactly that version.
				sql.append("(cr.").append("refversion").append("<?");
				parameters.add(new Integer(0));
				
                if (version >= 0) {
                    sql.append(" OR cr.").append("refversion").append("=?");
                    parameters.add(new Integer(version));
                }
                sql.append(")");				
			}
			
			// At most one of these filters applies: latest-committed and latest compare the
			// returned version with the minor info columns, meta data pins version to
			// META_DATA_VERSION, and a tag flag compares with the tag info version.
			if (versionFlag == VersionedContentId.LATEST_COMMITTED) {
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}

				sql.append(returnTableAlias).append(".").append("version");
				sql.append("=mi.").append("latestcommitted");
			}
			else if (versionFlag == VersionedContentId.LATEST) {
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}

				sql.append(returnTableAlias).append(".").append("version");
				sql.append("=mi.").append("latestversion");
			}
			else if (versionFlag == VersionedContentId.META_DATA_VERSION) {
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}

				sql.append(returnTableAlias).append(".").append("version");
				sql.append("=?");
				parameters.add(new Integer(VersionedContentId.META_DATA_VERSION));
			}
			else if (needTagInfo) {
				if (hasAddedCondition) {
					sql.append(" AND ");
				}
				else {
					hasAddedCondition = true;
				}
				
				sql.append(returnTableAlias).append(".").append("version");
				sql.append("=ti.").append("version");
			}

			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			
			ArrayList resultList = new ArrayList();
			
			try {
				connection = dataSource.getConnection();

				String query = new String(sql);
				logger.logp(Level.FINE, CLASS, "getReferringContentIds", query);
								
				statement = connection.prepareStatement(query);

				// Integers are bound with setInt, everything else is bound as String, which covers
				// the encoded group and name values.
				Iterator iterator = parameters.iterator();
				int i = 1;
				
				while (iterator.hasNext()) {
					Object parameter = iterator.next();

					if (parameter instanceof Integer) {
						statement.setInt(i, ((Integer) parameter).intValue());
					}
					else
					{
						statement.setString(i, (String) parameter);
					}
					i++;
				}

				resultSet = statement.executeQuery();
				
				while (resultSet.next()) {
					int maj = resultSet.getInt(1);
					int min = resultSet.getInt(2);
					int ver = resultSet.getInt(3);

					// Always return VersionedContentId
					resultList.add(new VersionedContentId(maj, min, ver));
				}
			}
			catch (SQLException e) {
				throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
			}
			finally {
				JDBCUtil.close(connection, statement, resultSet);				
			}
			
			result =
				(VersionedContentId[]) resultList.toArray(
					new VersionedContentId[resultList.size()]);
				
			return result;
		}
		finally {
			logger.exiting(CLASS, "getReferringContentIds", result);
		}
	}
	
    
    /**
     * Resolves a tag name to its id through tagIdUtil; SQL failures are converted and logged by
     * SqlExceptionHandler, and AttributeIdSynchronizationException is wrapped in EJBException.
     */
    public int getTagIdByName(String name) {
      logger.entering(CLASS, "getTagIdByName", name);
  
      int result = -1;
  
      try {
          result = tagIdUtil.getId(dataSource.getConnection(), name);
          return result;
      } catch (SQLException e) {
          throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);          
      } catch (AttributeIdSynchronizationException e) {
        throw new EJBException(e);
      } finally {
          if (logger.isLoggable(Level.FINER)) {
              logger.exiting(CLASS, "getTagIdByName", new Integer(result));
          }
      }
    }
	
	/**
	 * Normalizes the kinds of ContentId to VersionedContentId. An external id is looked up in the
	 * database; if no content holds it, its major and minor are used when both are set, else
	 * ObjectNotFoundException. Tag ids are encoded as versioned ids, versioned ids are returned as
	 * they are, other ids get UNDEFINED_VERSION, and null stays null.
	 */
	private VersionedContentId toVersionedContentId(
        ContentId contentId, 
        Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException 
    {
        VersionedContentId versionedContentId = null;

        if (contentId instanceof ExternalContentId) 
        {
            ExternalContentId ecid = (ExternalContentId) contentId;

            versionedContentId = findContentIdByExternalId(ecid, caller);

            if (versionedContentId == null) 
            {
                // Can't find the external ID. Use (major, minor) instead
                if (ecid.getMajor() == -1 || ecid.getMinor() == -1) 
                {
                    throw new ObjectNotFoundException(
                        "No content with externalId="
                        + ecid.getExternalId());
                } 
                else 
                { 
                    versionedContentId =
                        new VersionedContentId(contentId, contentId.getVersion());
                }
            }
        } 
        else if (contentId instanceof TagContentId) 
        {
            versionedContentId = ((TagContentId) contentId).encodeAsVersionedId();
        } 
        else if (contentId instanceof VersionedContentId) 
        {
            versionedContentId = (VersionedContentId) contentId;
        } 
        else if (contentId != null) 
        {
            versionedContentId = new VersionedContentId(contentId, VersionedContentId.UNDEFINED_VERSION);
        }

        return versionedContentId;
    }

    /**
     * Runs a search on one connection: capability flags are probed on it, a SearchExecutor
     * configured with those flags is wrapped in a QueryHandler, the expression is prepared and
     * then executed. In count mode the result is a one-element list with an Integer; otherwise it
     * holds VersionedContentId objects. SQL failures are converted by
     * JDBCUtil.safeEjbOrDeadlockException.
     */
    private Collection findContent(SearchExpression searchExpr, boolean doCountOnly)
		throws EJBException
    {
    	Connection connection = null;
	
    	try 
    	{
    		connection = dataSource.getConnection();
    		
    		ensureCheckedDBCapabilities(connection);
			
			QueryHandler handler = new QueryHandler(new SearchExecutor(connection, doCountOnly, supportsLimitOffset, supportsSelectFromSelect, subselectNeedsName, 
											    longvalueNotSearchable, emptyStringStoredAsNull));  		
    		
			handler.prepareQueries(searchExpr);

			if (logger.isLoggable(Level.FINER)) {
				// Logged after prepareQueries because the expression may have been changed while
				// preparing it.
				logger.logp(Level.FINER, CLASS, "findContent", "After prepare: " + searchExpr);
			}
			
			return handler.executeQueries();
    	} catch (SQLException e) {
			throw JDBCUtil.safeEjbOrDeadlockException(connection, e);
    	} finally {
            JDBCUtil.close(connection);
		}
    }    
    
    /**
     * Cached after the first lookup; a missing UserData major is turned into EJBException because
     * callers do not declare FinderException for it.
     */
    private int getUserDataMajorId() {
    	if (userDataMajorId == -1) {
			try {
				userDataMajorId = getMajorByName("UserData");
			} catch (FinderException e) {
				throw new EJBException(e);
			}
    	}
    	
    	return userDataMajorId;
    }

    /**
     * Probes the database features once per bean instance and caches them in the fields above. A
     * caller's connection is reused; otherwise one is borrowed and closed again in the finally
     * block. checkedDBCapabilities is set only after all flags are assigned, so a failure leaves
     * it false and the probe is retried on the next call.
     */
    private void ensureCheckedDBCapabilities(Connection connection) 
    {    	        
    	if (!checkedDBCapabilities) {
    		boolean hadConnection = (connection != null);

			try
			{
			    if (!hadConnection) {
					connection = dataSource.getConnection();		
				}
						
				supportsLimitOffset = JDBCUtil.supportsLimitOffset(connection);
				supportsSelectFromSelect = JDBCUtil.supportsSelectFromSelect(connection);
				
				// The set of databases where a subselect must be named comes from JDBCUtil's type
				// checks; adding a database here changes how SearchExecutor words subselect
				// counts.
				subselectNeedsName = ((JDBCUtil.isDB2(connection)) ||
									  (JDBCUtil.isPostgreSQL(connection)) ||
									  (JDBCUtil.isMsSqlServer(connection)) ||
                                      (JDBCUtil.isDerby(connection)));
				
				// The chained assignment gives both flags the result of the same JDBCUtil check.
				longvalueNotSearchable =
					emptyStringStoredAsNull = JDBCUtil.isOracle(connection);
			    checkedDBCapabilities = true;
	    	} catch (SQLException e) {
	    		if (hadConnection) {
	    			JDBCUtil.close(connection);
	    		}
	    		throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
	    	} finally {
	    		if (!hadConnection) {
	    			JDBCUtil.close(connection);
	    		}
	    	}
    	}
    }

     
    /**
     * Adapter that QueryHandler drives for one search. Its Transformer callbacks rewrite
     * content-level search terms into conditions on component, contentref, versioninfo, minorinfo,
     * attributeid, contentlocks and taginfo, getKey and getJoinKey tell how those tables join, and
     * prepareStatement and executeQuery run the SQL and apply a limit either in the SQL text or by
     * moving the cursor. A fresh instance is built for each findContent call, so state such as
     * selectColumnsSortOrder lasts for one search.
     */
    static class SearchExecutor extends QueryExecutorAdapter implements Transformer, DBNamesCM {
						
		Connection connection;
		
    	private int selectColumnsSortOrder;
    	private boolean doCountOnly;
      	private boolean supportsLimitOffset;
      	private boolean supportsSelectFromSelect;
      	private boolean subselectNeedsName;
        private boolean longvalueNotSearchable;
        private boolean emptyStringStoredAsNull;
        private AttributeIdUtil attributeIdUtil;

        SearchExecutor(Connection connection, boolean doCountOnly, boolean supportsLimitOffset, boolean supportsSelectFromSelect, 
					                   boolean subselectNeedsName, boolean longvalueNotSearchable, boolean emptyStringStoredAsNull) throws SQLException {

			this.connection = connection;
			
    		selectColumnsSortOrder = 0;
			this.doCountOnly = doCountOnly;
	      	this.supportsLimitOffset = supportsLimitOffset;
	        this.supportsSelectFromSelect = supportsSelectFromSelect;
	      	this.subselectNeedsName = subselectNeedsName;
	        this.longvalueNotSearchable = longvalueNotSearchable;
	        this.emptyStringStoredAsNull = emptyStringStoredAsNull;
	        // Read from the search connection to get the group and name column sizes used by
	        // attributeExpression.
	        attributeIdUtil = AttributeIdUtil.getAttributeIdInstance(connection);
        
    	}

		
	    /**
	     * Only ContentSearchExpression terms are rewritten; they call back into the matching
	     * transformXxx method of this executor, and everything else is returned unchanged.
	     */
	    public SearchExpression transform(SearchExpression searchExpr) {
			if (searchExpr instanceof ContentSearchExpression) {
				ContentSearchExpression cse = (ContentSearchExpression) searchExpr;
	    		searchExpr = cse.transform(this);
	    	}
	    	
			return searchExpr;
	    }
	    
		
		/**
		 * Every table pair is reported as joinable; getJoinKey decides the columns.
		 */
		public boolean isJoinable(String left, String right) {
		    return true;
		}
		
		/**
		 * Primary key columns per table, also used as default join columns; any table not listed
		 * raises IllegalArgumentException.
		 */
		public List getKey(String table) {
		    String key[] = null;
		
		    if (table.equals("component")) {
		    	key = new String[]{"major","minor","version"};
		    } else if (table.equals("contentref")) {
		    	key = new String[]{"major","minor","version"};
		    } else if (table.equals("minorinfo")) {
		    	key = new String[]{"major","minor","branch"};
		    } else if (table.equals("attributeid")) {
		    	key = new String[]{"id"};
		    } else if (table.equals("versioninfo")) {
		    	key = new String[]{"major","minor","version"};
		    } else if (table.equals("contentlocks")) {
		    	key = new String[]{"major","minor"};
	    	} else if (table.equals("taginfo")) {
	    		key = new String[]{"major","minor","tagid"};
			} else { 
				throw new IllegalArgumentException("unknown table: " + table);
			}
			
		    return Arrays.asList(key);
		}
    	
		/**
		 * Join columns depend on the order of the pair: versioninfo to component joins on major,
		 * minor and componentsversion, while a pair not listed, for example attributeid on the
		 * left with component on the right, falls back to getKey(left), here [id], and an unknown
		 * left table throws.
		 */
		public List getJoinKey(String left, String right) {
		    List key = null;
		
		    if (left.equals("component") &&
				right.equals("attributeid"))
		    {
		    	key = Arrays.asList(new String[]{"attributeid"});      
		    }
		    else if(left.equals("contentref") &&
		    	    right.equals("attributeid"))
            {
		        key = Arrays.asList(new String[]{"attributeid"});
		    }
		    else if(left.equals("component") &&
		      right.equals("minorinfo")) 
		    {
		    	key = Arrays.asList(new String[]{"major","minor"});
		    } else if (left.equals("versioninfo") &&
		      right.equals("minorinfo")) {
		    	key = Arrays.asList(new String[]{"major","minor"});
		    } else if (left.equals("versioninfo") &&
		      right.equals("taginfo")) {
		    	key = Arrays.asList(new String[]{"major","minor"});
		    }	else if(left.equals("versioninfo") &&
		      right.equals("component")) 
		    {
		    	key =
		    	Arrays.asList(new String[]{"major",
									    "minor",
									    "componentsversion"});
		    } else if (left.equals("versioninfo") &&
		      right.equals("contentref")) {
		    	key =
		    	    Arrays.asList(new String[]{"major",
										       "minor",
										       "contentrefsversion"});
		    } else if (((left.equals("component")) ||
						(left.equals("contentref")) ||
						(left.equals("versioninfo"))) &&
		      (right.equals("contentlocks"))) {
		    	key =
				    Arrays.asList(new String[]{"major", "minor"});	
		    } else {
		    	key = getKey(left);
		    }
		
		    return key;
		}
    	
		/**
		 * When the database supports LIMIT and OFFSET, the limit appends its clause to the SQL
		 * text; otherwise the statement is made scrollable so executeQuery can jump to the offset
		 * with absolute(). The statement is read-only either way.
		 */
		public PreparedStatement prepareStatement(String sql, SearchExpression.Limit limit) throws SQLException
    	{
    		logger.logp(Level.FINE, CLASS, "prepareStatement", sql);
			int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    		if (limit != null) {
    			if (supportsLimitOffset) {
    				StringBuffer buf = new StringBuffer(sql);
    				
					limit.getLimit(buf);						    		
    				sql = buf.toString();
    			} else {
					resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;	    				
    			}
    		}

    		return connection.prepareStatement(sql, resultSetType, ResultSet.CONCUR_READ_ONLY);
    	}
    	
		public List getSelectColumns(Query query) 
		{
			return query.getIdTable().getKey();
		}
		
		/**
		 * Returns ids in row order; the LinkedHashSet keeps that order and drops repeated ids.
		 */
		public Collection executeQuery(PreparedStatement statement, SearchExpression.Limit limit) throws SQLException
    	{
			ResultSet resultSet = null;
			Collection contentIds = new LinkedHashSet();

    		try {
				if (limit != null && !supportsLimitOffset) {
									
					// With emulated paging the fetch size is only a hint, sized to the page so the
					// driver does not fetch far more rows than are used.
					statement.setFetchSize(limit.limit);									
				}

		    	resultSet = statement.executeQuery();
				
		    	// Count mode sums the first column over all rows: rows 4 and 6 give 10. No rows at
		    	// all is treated as an error, since a COUNT query returns at least one row.
		    	if (doCountOnly) {
		    		int count = -1;
		    		
		    		while (resultSet.next()) {
			    		if (count == -1)
			    		{
			    			count = 0;
			    		}
			    		
			    		// just in case query returns more than one row - then summing is the best thing to do.
			    		count += resultSet.getInt(1);
		    		}
			    			    			    	
		    		if (count == -1)
		    		{
		    			throw new SQLException("empty resultset in COUNT(*)");
		    		}
		    		contentIds = new ArrayList();
		    		contentIds.add(new Integer(count));

		    		logger.logp(Level.FINER, CLASS, "executeQuery", "COUNT(*) = " + count);
		    	} else {
		    		// Without a limit the loop ends only when rows run out, as count starts at
		    		// Integer.MAX_VALUE.
		    		int count = Integer.MAX_VALUE;
		    		
					if (limit != null && !supportsLimitOffset) {
						// absolute(offset) moves to row number offset, so the first next() reads
						// row offset+1: limit 20 with offset 40 reads rows 41 to 60. An offset
						// past the last row is an SQLException; offset 0 skips positioning.
						if (limit.offset > 0 && !resultSet.absolute(limit.offset)) {
							throw new SQLException("Offset placed cursor off result: " + limit.offset);
						}

						count = limit.limit;
					 }
					
					ResultSetMetaData rsmd = resultSet.getMetaData(); 
					int major, minor, version;
					for (; resultSet.next() && count > 0; count--) {
						major = resultSet.getInt(1);
						minor = resultSet.getInt(2);
						// Selects keyed on two columns, such as one whose id table is
						// contentlocks, have no version column, so those ids get
						// UNDEFINED_VERSION.
						version = (rsmd.getColumnCount() < 3) ? VersionedContentId.UNDEFINED_VERSION : resultSet.getInt(3);
						VersionedContentId id = new VersionedContentId(major, minor, version);
						contentIds.add(id);
						logger.logp(Level.FINER, CLASS, "executeQuery", id.toString());	
					}
		    	}
    		} finally {
		    	JDBCUtil.close(connection, statement, resultSet);
    		}
    		
			return contentIds;    		
    	}
    	
		public int getSelectColumnsSortOrder() { return selectColumnsSortOrder; }
    	public boolean doCountOnly() { return doCountOnly; }
    	/**
    	 * Subselect counting is used exactly when the database supports selecting from a select.
    	 */
    	public boolean countWithSubselect() { return supportsSelectFromSelect; }
    	public boolean subselectNeedsName() { return subselectNeedsName; }
    	
    	/**
    	 * Turns a component condition into conditions on attributeid (group and name) and
    	 * component (value), joined to versioninfo. A lone "%" under operator 7 removes that part.
    	 * Long values move to the longvalue column, short ones are upper-cased, and empty strings
    	 * get special handling where the database stores them as NULL. At least one part must
    	 * remain, else IllegalArgumentException.
    	 */
    	public SearchExpression transformComponentValue(ComponentValue cv) {
    		SearchExpression g = null, n = null, v = null;
    		
			String group = cv.group;
			String name = cv.name;
			String value = cv.value;
    		
    		/**
    		 * If group is just a '%' literally then group can be ignored (and 
    		 * changed into null).
    		 */
        	if (cv.getGroupOp() == 7 && 
        			"%".equals(group)) {
        		group = null;
        	}

    		/**
    		 * If name is just a '%' literally then name can be ignored (and 
    		 * changed into null).
    		 */        	
        	if (cv.getNameOp() == 7 && 
        			"%".equals(name)) {
        		name = null;
        	}

    		/**
    		 * If value is just a '%' literally then value can be ignored (and 
    		 * changed into null).
    		 */        	
        	if (cv.getValueOp() == 7 && 
        			"%".equals(value)) {
        		value = null;
        	}
        	 
			if(group != null) {
				g = attributeExpression("attribgroup",
										attributeIdUtil.getGroupNameColumnSize(),
										 JDBCUtil.encodeString(group),
										 cv.getGroupOp());
			}

			if(name != null) {
				n = attributeExpression("name",
										attributeIdUtil.getNameColumnSize(),
										JDBCUtil.encodeString(name),
										cv.getNameOp());
			}

    		int valueOp = cv.getValueOp();
			
			// Value operator -2 drops the value: valueOp is reset to 1 and value to null before
			// the checks below.
			if(valueOp == -2)
			{
				valueOp = 1;
				value = null;
			}
			
    		if(SearchExpression.isUnaryOperator(valueOp))
    		{
    			v = SearchExpression.columnOp("component", "value", valueOp);
    		}
    		else if (value != null)
    		{
    			String column = "value";
    			// Values over 128 characters are searched in longvalue, with operator 1 changed to
    			// 7 and 2 to 8; other operators, sorting, and databases that cannot search
    			// longvalue are rejected with EJBException. Example: a 200-character value under
    			// operator 1 becomes operator 7 on component.longvalue.
    			if(value.length() > 128)
    			{
    				if(valueOp == 1)
    					valueOp = 7;
    				else if(valueOp == 2)
    					valueOp = 8;
    				else if(valueOp != 7 && 
    						valueOp != 8)								
    						throw new EJBException("When using < or > on component value the length" +
                                            " of the  right operand must be less than"+
                                            " 128 characters.");
    				
    				column = "longvalue";
                    
    				if (cv.getSortOrder() > 0) {
    					throw new EJBException("When sorting on component value the right operand must be less than" +
                                            " 128 characters.");
    				}
                    
    				if (longvalueNotSearchable) {
    					throw new EJBException("It is currently not supported " + 
							" to search for longer values than 128 chars with the current DB."); 
    				}
                    
	        	}
    			else
    			{								
    				// Without a wildcard, operators 7 and 8 are narrowed to 1 and 2: "abc" under
    				// operator 7 becomes operator 1, while "ab%" keeps operator 7, assuming
    				// indexOfFirstWildcard treats % as a wildcard.
    				if ((valueOp == 7 ||
    					valueOp == 8) &&
    					SearchExpression.indexOfFirstWildcard(value) == -1)
    				{
						valueOp = (valueOp == 7) ? 
							1 : 2;					
    				}
    				    				
    				// Where empty strings are stored as NULL, "" under operator 1 becomes unary
    				// operator -1 on component.value and under operator 2 unary operator -2; v is
    				// then set, so the value comparison below is skipped.
    				if (emptyStringStoredAsNull && value.equals("")) {
    					if (valueOp == 1) {
    						v = SearchExpression.columnOp("component", "value",
    								-1);
    					} else if (valueOp == 2) {
    						v = SearchExpression.columnOp("component", "value",
    								-2);    						
    					}
    				}

    				value = value.toUpperCase();
    			}

    			if (v == null)
    			{
    				v = SearchExpression.columnOpValue("component", column, JDBCUtil.encodeString(value), valueOp);
    			}
    		}

    		// Sorting needs a value column in the expression, so without a value condition unary
    		// operator -2 on component.value is added and carries the sort order; where empty
    		// strings are NULL this leaves out components whose value is "", as the warning says.
    		if (cv.getSortOrder() > 0)
    		{
    			if (v == null)
    			{
    				if (emptyStringStoredAsNull) {
    					logger.warning("Note: search expression " +
    							cv + " will exclude components with"+ 
    							" value \"\" -- that is a known bug");
    				}
    				v = SearchExpression.columnOp("component", "value", 
    						-2);
    			}
    			SearchExpression.Column valCol = (SearchExpression.Column) v.getLeft();
    			valCol.setSortOrder(cv.getSortOrder());
    		}

    		SearchExpression gnv = g;
    		
            gnv = and(n, gnv);
    		
    		// With only attribute conditions, component is joined in so that group and name select
    		// component rows; otherwise the value condition already refers to component.
    		if(v == null && gnv != null)
    		{
    			gnv = SearchExpression.innerJoin("component", gnv);
    		}
    		else
    		{
    			gnv = and(v, gnv);
    		}
    		
    		if(gnv == null)
    		{
    			throw new IllegalArgumentException("Illegal ComponentValue, nothing to search for");
    		}

    		return SearchExpression.innerJoin("versioninfo", gnv);
    	}
    	
    	
    	/**
    	 * Turns a reference condition into conditions on contentref and attributeid, joined to
    	 * versioninfo. A target id becomes equality on refmajor, refminor and refversion, its
    	 * version compared exactly as given; external ids are rejected because they would need a
    	 * lookup first. A lone "%" under operator 7 drops group or name, and at least one
    	 * condition must remain.
    	 */
    	public SearchExpression transformReferringTo(ReferringTo rt) {
    		SearchExpression ref = null, g = null, n = null;

    		String group = rt.group;
			String name = rt.name;

    		/**
    		 * If group is just a '%' literally then group can be ignored (and 
    		 * changed into null).
    		 */
        	if (rt.getGroupOp() == 7 && 
        			"%".equals(group)) {
        		group = null;
        	}

        	/**
    		 * If name is just a '%' literally then name can be ignored (and 
    		 * changed into null).
    		 */        	
        	if (rt.getNameOp() == 7 && 
        			"%".equals(name)) {
        		name = null;
        	}
    		
    		if(rt.referringTo != null)
    		{
    			int major = rt.referringTo.getMajor();
    			int minor = rt.referringTo.getMinor();
    			int version = rt.referringTo.getVersion();		
    			
    			if(rt.referringTo instanceof ExternalContentId)
    			{
    				throw new IllegalArgumentException("search for referringto an " + 
    						"ExternalContentId not supported");
    			}

    			SearchExpression maj = 
                    SearchExpression.columnEqValue("contentref",
                                                   "refmajor",
                                                   new Integer(major));

    			SearchExpression min = 
    			    SearchExpression.columnEqValue("contentref",
                                                   "refminor",
                                                   new Integer(minor));

    			SearchExpression ver = 
    			    SearchExpression.columnEqValue("contentref",
                                                   "refversion",
                                                   new Integer(version));

    			ref = maj.and(min).and(ver);
    		}
    		
    		if(group != null) {
				g = attributeExpression("attribgroup",
										attributeIdUtil.getGroupNameColumnSize(),
										JDBCUtil.encodeString(group),
										rt.getGroupOp());
			}

    		if(name != null) {
				n = attributeExpression("name",
										attributeIdUtil.getNameColumnSize(),
										JDBCUtil.encodeString(name),
										rt.getNameOp());
			}

    		SearchExpression gnr = g;
    		
    		gnr = and(n, gnr);
    		
    		// Without a target id, contentref is joined in so that group and name select reference
    		// rows.
    		if(ref == null && gnr != null)
    		{
    			gnr = SearchExpression.innerJoin("contentref", gnr);
    		}
    		else
    		{
    			gnr = and(ref, gnr);
    		}
    		
    		if(gnr == null)
    		{
    			throw new IllegalArgumentException("Illegal ReferringTo, nothing to search for");
    		}

    		return SearchExpression.innerJoin("versioninfo", gnr);
    	}
    	
    	
    	/**
    	 * Builds one attributeid condition or returns null when none is needed. Operator -2 means
    	 * no condition. Where empty strings are NULL, "" under 1 or 7 becomes unary -1 and under 2
    	 * or 8 unary -2; elsewhere, 7 or 8 without a wildcard become 1 or 2. A value longer than
    	 * the column turns 1 or 7 into unary -1 when empty strings are not NULL, and makes 2 or 8
    	 * drop the condition. Example with column size 100: a 150-character name under 1 becomes
    	 * unary -1.
    	 */
    	private SearchExpression attributeExpression(String column,
    												 int columnSize,
													 String encodedString,
    												 int op) 
    	{ 
    			if(op == -2) {
    				// no condition on this column needed.
    				return null;
    			}
    			
				if (emptyStringStoredAsNull && encodedString.equals("")) {
					switch (op) {
						case 1:
						case 7:
							op = -1;
							break;
						case 2:
						case 8:
							op = -2;
							break;
						default:
							break;
					}
				} else if((op == 7 || 
    					op == 8) &&
    					SearchExpression.indexOfFirstWildcard(encodedString) == -1)
    			{
    				op = (op == 7) ? 
    						1 : 2;
    			}

    			if (encodedString.length() > columnSize) {
    				if (!emptyStringStoredAsNull && (
    				    op == 1 || op == 7)) {
    				    
    				    // A value longer than the column can never be stored,
    				    // so only absent attribute values can match.
    				    op = -1;
    				} else if (op == 2 ||
    						   op == 8) {
    					
                    	logger.info(
                            "Ignoring tautologous attribute condition " +
                            column + " " +
                            SearchExpression.operatorToString(op) + " " +
                            encodedString);
    					
    					// The condition is always true.
    					return null;
    				}
    			}

    			if(SearchExpression.isUnaryOperator(op))
    			{
    				return SearchExpression.columnOp(
    					"attributeid", column, op);
    			}

    			return SearchExpression.columnOpValue(
    					"attributeid", column, encodedString, op);
    	}
    	
    	/**
    	 * Null-tolerant conjunction: a missing side yields the other side, and two missing sides
    	 * yield null, which callers then check.
    	 */
    	private SearchExpression and(SearchExpression left, SearchExpression right) {
    		if (left == null) {
    			return right;
    		}
    		else if (right == null) {
    			return left;
    		}
    		else {
    			return left.and(right);
    		}
    	}
    	
    	/**
    	 * A single major uses its operator; major -1 means the majors array is used instead, as an
    	 * IN list on versioninfo.major.
    	 */
    	public SearchExpression transformMajor(Major major) {
    		if (major.major != -1) {
				return SearchExpression.columnOpValue("versioninfo", "major", new Integer(major.major), major.majorOp);
			} else {
				Integer[] values = new Integer[major.majors.length];
				
				for (int i = 0; i < values.length; i++) {
					values[i] = new Integer(major.majors[i]);
				}
				
				return SearchExpression.columnInValue("versioninfo", "major", values);
			}
    	}
    	
    	public SearchExpression transformMinor(Minor minor) {
    		return SearchExpression.columnOpValue("versioninfo", "minor", new Integer(minor.minor), minor.minorOp);
    	}
    	
    	/**
    	 * Maps a version term onto versioninfo. LATEST and LATEST_COMMITTED compare
    	 * versioninfo.version with the minor info columns, adding a branch filter when branch is
    	 * not -1. UNDEFINED_VERSION filters only by branch and needs one. A tag version joins
    	 * taginfo by tag code. -5, META_DATA_VERSION and non-negative versions fall through to the
    	 * plain comparison at the end, using versionOp; other negative versions are rejected.
    	 */
    	public SearchExpression transformVersion(Version version) {
    		SearchExpression vi = null;
    		
    		int vv = version.version;
    		switch (vv) {
    			case VersionedContentId.LATEST: {
    				vi = SearchExpression.columnEqColumn("versioninfo", "version", "minorinfo", "latestversion");
    				if (version.branch != -1) {
    					vi = vi.and(SearchExpression.columnEqValue("minorinfo", "branch", new Integer(version.branch)));
    				}
    				break;
    			}
				case VersionedContentId.LATEST_COMMITTED: {
    				vi = SearchExpression.columnEqColumn("versioninfo", "version", "minorinfo", "latestcommitted");
    				if (version.branch != -1) {
    					vi = vi.and(SearchExpression.columnEqValue("minorinfo", "branch", new Integer(version.branch)));
    				}
    				break;
    			}
    			case -5:
    			case VersionedContentId.META_DATA_VERSION: {
    				break;
    			}
    			case VersionedContentId.UNDEFINED_VERSION: {
    				if (version.branch == -1) {
    					throw new IllegalArgumentException("Invalid Version instance, both version and branch are undefined");
    				}
    				else {
    					vi = SearchExpression.columnEqValue("minorinfo",
							"branch", new Integer(version.branch));    					
    				}
    				break;
    			}
    			default: { 
    				if (TagContentId.isTagVersion(vv)) {
    					vi = SearchExpression.columnEqColumn("versioninfo", "version", "taginfo", "version");
    					vi = vi.and(SearchExpression.columnEqValue("taginfo", "tagid", new Integer(TagContentId.code(vv))));    					
    				} 
    				else if (vv >= 0) {
    					// Nothing to do. vi stays null and the version
    					// condition below is used.
    				}
    				else {   
    					throw new IllegalArgumentException("Invalid version to search for: " + vv);    					
    				}
    					    				
    				break;
    			}
    		}
                	        	    	
			if (vi == null) {
				vi = SearchExpression.columnOpValue("versioninfo",
													"version", 
													new Integer(version.version), 
													version.versionOp);
    		}

    		return vi;
    	}
    	
		/**
		 * Compares the lock timeout, stored in seconds, with the current time in seconds using
		 * operator 5, and narrows to one user when a locker is given.
		 */
		public SearchExpression transformLockedBy(LockedBy lockedBy) {
			int nowSecs = (int) (System.currentTimeMillis() / 1000);
			
			SearchExpression locked =
				SearchExpression.columnOpValue("contentlocks",
											   "locktimeouttime",
											   new Integer(nowSecs),
											   5);

			if(lockedBy.locker != null) {
				SearchExpression uid =
					SearchExpression.columnEqValue("contentlocks",
												   "userid",
												   lockedBy.locker.getPrincipalIdString());
				locked = locked.and(uid);
			}

			return locked;
    	}
		
		/**
		 * Without a committer no condition is produced and null is returned.
		 */
		public SearchExpression transformCommittedBy(CommittedBy committedBy) {
			SearchExpression tExpr = null;
			if (committedBy.committedBy != null) {			    
			    tExpr = SearchExpression.columnEqValue("versioninfo",
												       "committedby",
                                                       committedBy.committedBy.getPrincipalIdString());
			}
			return tExpr;
    	}

    	/**
    	 * Milliseconds are truncated to whole seconds to match the committed column: 1500 ms
    	 * compares as 1. The sort order, if any, is set on the column on the left of the
    	 * comparison.
    	 */
    	public SearchExpression transformCommittedTime(CommittedTime ct) {
    		int committedSecs = (int) (ct.committed / 1000);

			SearchExpression cot =
    			SearchExpression.columnOpValue("versioninfo",
    										   "committed", new Long(committedSecs),
											   ct.committedOp);

    		if (ct.getSortOrder() > 0) {
    			SearchExpression.Column comCol = (SearchExpression.Column) cot.getLeft();
    			comCol.setSortOrder(ct.getSortOrder());				
    		}

    		return cot;
		}

    	/**
    	 * Ordering by content id is not a filter: the order is recorded for
    	 * getSelectColumnsSortOrder and null is returned so the term adds no condition.
    	 */
    	public SearchExpression transformOrderByContentId(OrderByContentId o) {
    		selectColumnsSortOrder = o.getSortOrder();
    		return null;
    	}

    }
}
