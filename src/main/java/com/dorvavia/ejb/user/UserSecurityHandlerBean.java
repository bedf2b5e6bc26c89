/*
 * Authenticates users against a registered-users table or an LDAP directory, issues and tracks
 * expiring session keys, and serves ACL, group and user-search requests. setSessionContext reads
 * the configuration and looks up the ACL, group and installation homes, and ejbCreate then relies
 * on the installation home it set. The LDAP helper, the user major config and the CM server are
 * created lazily and cached in fields shared by later calls. Login reads the registration row
 * through createRegInfo, checks the password locally or in LDAP, prunes expired and surplus
 * session keys, writes a new key with createSessionKey and updates the login counter. ACL and
 * group calls delegate to local entity homes, while searches combine CM content queries, SQL
 * lookups and LDAP results.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.common.codecs.Base64;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.EjbUtil;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.CMServerLocal;
import com.dorvavia.ejb.cm.CMServerLocalHome;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.ejb.cm.MajorConfigRead;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocal;
import com.dorvavia.ejb.installation.InstallationManagementServiceLocalHome;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.UserInfo;
import com.dorvavia.ejb.xdoclet.XDocletDataSource;
import com.dorvavia.ejb.xdoclet.XDocletGlobalSettings;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.IdGenerator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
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
 * Session bean that implements user login, session keys, ACLs and groups,
 * storing its data in SQL tables through java.sql.Connection and "raw" SQL
 * statements.
 */
public class UserSecurityHandlerBean implements SessionBean, UserSQL,
		XDocletGlobalSettings, XDocletDataSource {

	/**
	 * Class name used both as the logger name and as the source class in every entering and
	 * exiting trace record.
	 */
	protected final static String CLASS = UserSecurityHandlerBean.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Shared by all bean instances; it supplies the raw id mixed into each session key, the ids of
	 * new LdapUserId objects, and the hashPassword format used for scheme 5 and as a fallback
	 * under scheme 0.
	 */
	protected final static IdGenerator idGenerator = new IdGenerator("UserSecurityHandlerBean", "187ba51717af34b8");

	/** The context, set by the EJB container */
	protected SessionContext ctx;

	/** The data source, looked up when the session context is set */
	protected DataSource dataSource;

	/**
	 * Prefixes from the comma-separated forbidden-prefix setting, trimmed and with empty entries
	 * dropped; only checkLoginNameStrict consults them.
	 */
	protected Set forbiddenLoginNamePrefixes;
	/**
	 * Set to false in setSessionContext, so checkLoginName returns the lowercased, trimmed name
	 * without running checkLoginNameStrict.
	 */
	protected boolean strictLoginNameCheck;
	/**
	 * Maximum number of valid session keys per user; login compares the current count against it
	 * and, when older sessions are not blocked, deletes enough of them that the new key keeps the
	 * count at this limit.
	 */
	protected int numberOfParallelLoginsAllowed;
	/**
	 * When true, login fails with PermissionDeniedException instead of logging out older sessions
	 * once the limit is reached.
	 */
	protected boolean blockLoginWhenTooManyParallel;
	/**
	 * When true, a null password passes verifyPassword and ldapLogin without any check against the
	 * stored hash or the directory.
	 */
	protected boolean externalAuthentication;
	/**
	 * Lifetime of a new session key in milliseconds; the configuration gives seconds and
	 * setSessionContext multiplies by 1000, so 1800 becomes 1,800,000.
	 */
	protected long sessionKeyExpireTime;
	/**
	 * Compared against String.length() in checkPassword, so it counts UTF-16 chars.
	 */
	protected int minimumPasswordLength;

	/**
	 * Numeric scheme from LdapUtil.parsePasswordScheme; generatePasswordHash uses it for new
	 * hashes, the value 5 selects idGenerator.hashPassword, and 0 makes verifyPassword compare
	 * directly instead of parsing the stored prefix.
	 */
	protected int passwordScheme;
	/**
	 * When true, a successful verifyPassword rewrites a hash that was stored under a scheme other
	 * than passwordScheme.
	 */
	protected boolean autoconvertPasswords;

	/**
	 * Created once by getMajorConfig for the UserData major; supplies the major id for user
	 * searches and the LDAP component group read by getLdapUtil.
	 */
	protected MajorConfigRead userMajorConfig;

	/**
	 * Built lazily by getLdapUtil from the LDAP component group of the user major config; reset to
	 * null in setSessionContext.
	 */
	protected LdapUtil ldapUtil;

	/**
	 * Local homes looked up in setSessionContext; every ACL and group method finds its entity
	 * through them.
	 */
	protected AclLocalHome aclHome;
	protected GroupLocalHome groupHome;
	/**
	 * Created on first use by getCMServer and then reused by the same bean instance.
	 */
	protected CMServerLocal cmServer;

	/**
	 * Looked up in setSessionContext and used by ejbCreate to create
	 * installationManagementService.
	 */
	protected InstallationManagementServiceLocalHome installationManagementServiceLocalHome;
	protected InstallationManagementServiceLocal installationManagementService;

	@Override
	public void setSessionContext(SessionContext ctx) {
		logger.entering(CLASS, "setSessionContext", ctx);
		try {
			this.ctx = ctx;

			// The java:comp/env names must match the bean's EJB references; a failed lookup
			// surfaces as NamingException and is rethrown below as EJBException.
			Context jndiContext = new InitialContext();
			Object home = jndiContext.lookup("java:comp/env/ejb/AclLocal");
			aclHome = (AclLocalHome) PortableRemoteObject.narrow(home, AclLocalHome.class);

			home = jndiContext.lookup("java:comp/env/ejb/GroupLocal");
			groupHome = (GroupLocalHome) PortableRemoteObject.narrow(home, GroupLocalHome.class);

			home = jndiContext.lookup("java:comp/env/ejb/InstallationManagementServiceLocal");
			installationManagementServiceLocalHome = (InstallationManagementServiceLocalHome) PortableRemoteObject
					.narrow(home, InstallationManagementServiceLocalHome.class);

			dataSource = EjbUtil.getDataSource();

			// Rebuilt on each call; example: a setting of " adm, ,sys " yields the set {adm, sys},
			// and a null setting leaves the set empty.
			forbiddenLoginNamePrefixes = new HashSet();
			String forbiddenPrefixes = Configuration.getString(Configuration.NAME____FORBIDDEN_LOGIN_NAME_PREFIXES);
			if ((forbiddenPrefixes != null) && (forbiddenPrefixes.length() > 0)) { // empty means no
																					// forbidden login
																					// name prefixes
				StringTokenizer tokens = new StringTokenizer(forbiddenPrefixes, ",");
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken().trim();
					if (token.length() > 0) {
						// filter out unwanted whitespace
						forbiddenLoginNamePrefixes.add(token);
					}
				}
			}

			strictLoginNameCheck = false;

			externalAuthentication = Configuration.getBoolean(Configuration.NAME____EXTERNAL_AUTHENTICATION,
					Configuration.DEFAULT_EXTERNAL_AUTHENTICATION);

			numberOfParallelLoginsAllowed = Configuration.getInt(Configuration.NAME____NUMBER_OF_PARALLEL_LOGINS_ALLOWED,
					Configuration.DEFAULT_NUMBER_OF_PARALLEL_LOGINS_ALLOWED);

			blockLoginWhenTooManyParallel = Configuration.getBoolean(Configuration.NAME____BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL,
					Configuration.DEFAULT_BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL);

			// The int from configuration is multiplied by 1000L, so the product is computed in
			// long and cannot overflow int for large second counts.
			sessionKeyExpireTime = Configuration.getInt(Configuration.NAME____SESSION_KEY_EXPIRE_TIME,
					Configuration.DEFAULT_SESSION_KEY_EXPIRE_TIME) * 1000L; // given
																				// in
																				// s,
																				// converted
																				// to
																				// ms
			minimumPasswordLength = Configuration.getInt(Configuration.NAME____MINIMUM_PASSWORD_LENGTH,
					Configuration.DEFAULT_MINIMUM_PASSWORD_LENGTH);

			autoconvertPasswords = Configuration.getBoolean(Configuration.NAME____AUTOCONVERT_PASSWORDS,
					Configuration.DEFAULT_AUTOCONVERT_PASSWORDS);

			// An unknown scheme name makes parsePasswordScheme return -1, and the bean refuses to
			// initialise instead of hashing passwords with it.
			String passwordSchemeStr = Configuration.getString(Configuration.NAME____PASSWORD_SCHEME);
			passwordScheme = LdapUtil.parsePasswordScheme(passwordSchemeStr);
			if (passwordScheme == -1)
				throw new EJBException("Invalid password scheme: " + passwordSchemeStr);

			// Cleared here so getLdapUtil rebuilds the helper from the user major config on first
			// use.
			ldapUtil = null;

			// initialise the user major config eagerly
			this.getMajorConfig();
		} catch (NamingException e) {
			// Only NamingException is wrapped here; EJBException from configuration or
			// getMajorConfig propagates unchanged.
			throw new EJBException(e);
		} finally {
			logger.exiting(CLASS, "setSessionContext");
		}
	}

	/**
	 * Creates and initialises the UserData major configuration on the first call and caches it;
	 * any failure during creation or init is wrapped in EJBException. It needs dataSource, which
	 * setSessionContext assigns before calling it.
	 */
	private MajorConfigRead getMajorConfig() {
		if (this.userMajorConfig == null) {
			try {
				this.userMajorConfig = new MajorConfigRead();
				this.userMajorConfig.init(dataSource);
				userMajorConfig.initMajorConfigVersion("UserData");
			} catch (Exception e) {
				throw new EJBException(e);
			}
		}

		return userMajorConfig;
	}

	@Override
	public void ejbActivate() {
		logger.entering(CLASS, "ejbActivate");
		logger.exiting(CLASS, "ejbActivate");
	}

	@Override
	public void ejbPassivate() {
		logger.entering(CLASS, "ejbPassivate");
		logger.exiting(CLASS, "ejbPassivate");
	}

	@Override
	public void ejbRemove() {
		logger.entering(CLASS, "ejbRemove");
		logger.exiting(CLASS, "ejbRemove");
	}

	/**
	 * Creates the installation management service used by this bean.
	 */
	public void ejbCreate() throws CreateException {
		logger.entering(CLASS, "ejbCreate");

		try {
			// installationManagementServiceLocalHome is set in setSessionContext, which the
			// container calls before ejbCreate; a CreateException from the home propagates to the
			// client.
			installationManagementService = installationManagementServiceLocalHome.create();
		} finally {
			logger.exiting(CLASS, "ejbCreate");
		}
	}

	public boolean isLdapUser(String loginName) throws FinderException {
		logger.entering(CLASS, "isLdapUser");

		try {
			// An unregistered name throws FinderException, or EJBException if LDAP has a DN for it
			// but no row exists.
			UserRegistrationInfoImpl regInfo = createRegInfo(loginName);
			return regInfo.isLdapUser;
		} finally {
			logger.exiting(CLASS, "isLdapUser");
		}

	}

	public void register(String loginName, String password) throws NotUniqueException, InvalidLoginNameException,
			InvalidPasswordException {
		logger.entering(CLASS, "register", new Object[] { loginName, "***" });

		try {
			// Name and password are validated before any LDAP or database work, so invalid input
			// fails without side effects; createRegInfo lowercases the name itself when storing
			// it.
			checkLoginName(loginName);
			checkPassword(password);

			// With LDAP set to register users the call always fails with EJBException; users are
			// only registered on the else branch.
			if (getLdapUtil().canRegisterUsers()) {
				throw new EJBException(
						"Known regression #6801: LDAP config ldapCanRegisterUsers=true does "
								+ "not work in this release");
			} else {
				// The new row is marked as an LDAP user when LDAP is configured and has a DN for
				// the name; createRegInfo then stores a marker instead of a hash and throws
				// NotUniqueException if the name is taken.
				boolean isLdapUser = getLdapUtil().isConfigured()
						&& (getLdapUtil().getDistinguishedNameForUser(loginName) != null);

				createRegInfo(loginName, password, isLdapUser, true);
			}
		} catch (CreateException e) {
			// CreateException and NamingException become EJBException; NotUniqueException and the
			// validation exceptions pass through unchanged.
			throw new EJBException(e);
		} catch (NamingException e) {
			throw new EJBException(e);
		} finally {
			logger.exiting(CLASS, "register");
		}

	}

	public void unregister(String loginName, Caller caller) throws FinderException, PermissionDeniedException {
		logger.entering(CLASS, "unregister", caller);

		try {
			// first check if the caller's privilege
			if ((caller == null) || !(caller.validateSessionKey(UserSecurityConstants.staticSecret))) {
				throw new PermissionDeniedException("Invalid caller:" + caller);
			}

			// unregister called by a caller for the caller him self is not
			// allowed
			if (loginName.equalsIgnoreCase(caller.getLoginName())) {
				throw new PermissionDeniedException("A caller cannot unregister it self '" + caller + "'");
			}

			String loginNameLowerCase = loginName.toLowerCase();

			Connection connection = null;
			PreparedStatement statement = null;

			try {
				// Both deletes share one connection, session keys first and the registration row
				// second; the first statement is closed explicitly because only the second one is
				// closed in the finally block. A name with no row simply deletes nothing.
				connection = dataSource.getConnection();

				// 1. Clear up the session info
				statement = connection.prepareStatement(DELETE_ALL_SESSIONKEYS_SQL);
				statement.setString(1, loginNameLowerCase);
				statement.executeUpdate();
				statement.close();

				// 2. Remove the entry in the registeredusers table
				statement = connection.prepareStatement(DELETE_REGISTEREDUSER_SQL);
				statement.setString(1, loginNameLowerCase);
				statement.executeUpdate();

			} catch (SQLException e) {
				throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
			} finally {
				JDBCUtil.close(connection, statement);
			}
		} finally {
			logger.exiting(CLASS, "unregister");
		}
	}

	public Caller login(String loginName, String password) throws FinderException, AuthenticationFailureException,
			PermissionDeniedException {
		// The user id is resolved first, so an unknown name fails with FinderException before any
		// password check; resolving may register an LDAP user.
		return login(loginName, getUserIdByLoginName(loginName), password);
	}

	public Caller insecureLogin(String loginName) throws FinderException, AuthenticationFailureException,
			PermissionDeniedException {
		// Passes verifyPassword=false, so the user is logged in without any password while the
		// active flag and parallel-session rules still apply.
		return login(loginName, getUserIdByLoginName(loginName), null, false);
	}

	public Caller login(String loginName, UserId userId, String password) throws FinderException,
			AuthenticationFailureException, PermissionDeniedException {

		return login(loginName, userId, password, true);
	}

	private Caller login(String loginName, UserId userId, String password, boolean verifyPassword)
			throws FinderException, AuthenticationFailureException, PermissionDeniedException {

		logger.entering(CLASS, "login", new Object[] { userId, "***", verifyPassword });

		Caller caller = null;

		// Order matters: registration and the active flag are checked before the password, and the
		// password before any session key is removed, so a failed login never logs out existing
		// sessions.
		try {
			// 1 query for the registration info for this loginname
			// throws FinderException if missing
			UserRegistrationInfoImpl regInfo = createRegInfo(loginName);

			// allow login for active users only
			if (!regInfo.isActive) {
				throw new PermissionDeniedException("login is blocked");
			}

			// 2 validate the password
			if (verifyPassword) {
				// The stored isLdapUser flag, not the current LDAP configuration, decides whether
				// the password is checked in LDAP or against passwordHash.
				if (regInfo.isLdapUser) {
					ldapLogin(loginName, password);
					// throws exception if invalid
				} else {
					verifyPassword(loginName, regInfo.passwordHash, password);

				}
			}

			// 3 look for any old session key no longer valid, and count the
			// number of valid ones
			String loginNameLowerCase = loginName.toLowerCase();

			// keys[0] holds unexpired keys and keys[1] expired ones, as split by loadSessionKeys.
			List[] keys = loadSessionKeys(loginNameLowerCase);
			List validSessionKeys = keys[0];
			List sessionKeysToDelete = keys[1];

			// 4 remove old invalid ones and delete any old valid ones that
			// exeeds the maximum number of parallel logins allowed
			int numberOfValidKeys = validSessionKeys.size();
			// Example: with a limit of 3 and 4 valid keys, subList(2, 4) picks the last two keys
			// in query order; after they are deleted 2 remain and the new key brings the count
			// back to 3. With 2 valid keys nothing is removed.
			if (numberOfValidKeys >= numberOfParallelLoginsAllowed) {
				if (blockLoginWhenTooManyParallel) {
					throw new PermissionDeniedException("Too many parallel logins, max is " + numberOfParallelLoginsAllowed);
				}
				List validKeysToRemove = validSessionKeys
						.subList(numberOfParallelLoginsAllowed - 1, numberOfValidKeys);
				// The keys are copied to the front of the delete list; validSessionKeys itself is
				// not changed.
				sessionKeysToDelete.addAll(0, validKeysToRemove);
				logger.warning("Auto-logging out old session(s) with session keys " + validKeysToRemove + " for user "
						+ loginName + " (max sessions limited to " + numberOfParallelLoginsAllowed + " per user)");
			}

			// All expired and surplus keys are deleted in sorted order through one batched
			// statement.
			Collections.sort(sessionKeysToDelete);
			removeUserSessionKeys(loginNameLowerCase, sessionKeysToDelete);

			// 5 generate new session key/hash, store it and return it
			long now = System.currentTimeMillis();

			// The key is inserted before the login counter is updated, so if that update fails the
			// key already exists in the session table.
			String sessionKey = createSessionKey(loginName, userId, now);

			// 6 update the registeredusers table
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				connection = dataSource.getConnection();
				// Update registeredusers with time of login.
				statement = connection.prepareStatement(UPDATE_REGISTEREDUSER_SQL);
				// Increments the counter read at the start of login and stores the login time in
				// whole seconds, e.g. now = 123,456,789 ms stores 123,456.
				statement.setInt(1, regInfo.numLogins + 1);
				statement.setInt(2, (int) (now / 1000L));
				statement.setString(3, loginNameLowerCase);
				statement.executeUpdate();
			} catch (SQLException e) {
				throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
			} finally {
				JDBCUtil.close(connection, statement);
			}

			logger.info("User " + loginName + " logged in.");
			caller = new Caller(userId, sessionKey, null);

			// refresh LDAP attributes
			if (regInfo.isLdapUser) {
				try {
					getCMServer().refreshLdapAttributes(loginName, caller);
				} catch (FinderException e) {
					// just continue if refresh fails
					logger.log(Level.WARNING, "Failed to refresh ldap attributes for user " + loginName, e);
				} catch (LockException e) {
					// just continue if refresh fails
					logger.log(Level.WARNING, "Failed to refresh ldap attributes for user " + loginName, e);
				} catch (InvalidSessionKeyException e) {
					// just continue if refresh fails
					logger.log(Level.WARNING, "Failed to refresh ldap attributes for user " + loginName, e);
				}
			}
			return caller;
		} finally {
			logger.exiting(CLASS, "login", caller);
		}
	}

	public String renewSessionKey(String loginName, UserId userId, String sessionKey) {

		logger.entering(CLASS, "renewSessionKey", new Object[] { loginName, userId, "***" });

		// The Caller is built from the supplied key so both validateSessionKey and the database
		// lookup in isLoggedIn apply to it.
		Caller caller = new Caller(userId, sessionKey);

		try {

			// first check if the session key is still valid, return null if
			// caller not logged in, i.e session expired or user logged out, or
			// the session key was issued for another login name
			if (!isLoggedIn(caller, 0) || !loginName.equalsIgnoreCase(caller.getLoginName())) {
				return null;
			}

			// invalidate the session key by deleting it from the db
			removeUserSessionKey(loginName.toLowerCase(), sessionKey);

			// generate the renewed session key for the caller
			long now = System.currentTimeMillis();
			return createSessionKey(loginName, userId, now);
		} finally {
			logger.exiting(CLASS, "renewSessionKey");
		}
	}

	public UserRegistrationInfo getUserRegistrationInfo(String loginName) throws FinderException {
		String methodName = "getUserRegistrationInfo";
		logger.entering(CLASS, methodName, loginName);

		try {
			// Returns the same registration object that getUser returns; unknown names throw
			// FinderException.
			return createRegInfo(loginName);
		} finally {
			logger.exiting(CLASS, methodName);
		}
	}

	public UserInfo getUser(String loginName) throws FinderException {
		String methodName = "getUser";
		logger.entering(CLASS, methodName, loginName);

		try {
			// UserRegistrationInfoImpl is returned as the UserInfo, so both getters expose the
			// same row.
			return createRegInfo(loginName);
		} finally {
			logger.exiting(CLASS, methodName);
		}
	}

	public void logout(String loginName) {
		logger.entering(CLASS, "logout", loginName);
		try {

			// Deletes every session key of the name without any caller check; authorisation is
			// left to whoever calls this overload.
			removeUserSessionKeys(loginName.toLowerCase());
			logger.info("User " + loginName + " logged out all sessions.");
		} finally {
			logger.exiting(CLASS, "logout");
		}
	}

	public void logout(String loginName, Caller caller) throws PermissionDeniedException {
		logger.entering(CLASS, "logout", caller);

		try {

			if (caller == null) {
				throw new PermissionDeniedException("null caller");
			}
			if (loginName == null) {
				throw new PermissionDeniedException("null loginName");
			}

			// The caller needs a key valid under the static secret and issued for this same login
			// name, compared case-insensitively; only that one key is deleted and other sessions
			// stay.
			if (!(caller.validateSessionKey(UserSecurityConstants.staticSecret))
					|| !loginName.equalsIgnoreCase(caller.getLoginName())) {
				throw new PermissionDeniedException("Invalid caller");
			}

			String sessionKey = caller.getSessionKey();

			removeUserSessionKey(loginName.toLowerCase(), sessionKey);

			logger.info("User " + loginName + " logged out one session.");

		} finally {
			logger.exiting(CLASS, "logout");
		}
	}

	public void changePassword(String loginName, String oldPassword, String newPassword) throws FinderException,
			AuthenticationFailureException, InvalidPasswordException, PermissionDeniedException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "changePassword", new Object[] { oldPassword == null ? "null" : "****",
					newPassword == null ? "null" : "****", });
		}

		try {

			// A null old password would make changePasswordInternal skip verification, so this
			// path rejects it before delegating; setPassword is the overload that skips it after a
			// caller check.
			if (oldPassword == null) {
				throw new AuthenticationFailureException("old password must be provided");
			}

			changePasswordInternal(loginName, oldPassword, newPassword);
		} finally {
			logger.exiting(CLASS, "changePassword");
		}
	}

	public void setPassword(String loginName, String newPassword, Caller caller) throws PermissionDeniedException,
			AuthenticationFailureException, InvalidPasswordException, FinderException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "setPassword", new Object[] { newPassword == null ? "null" : "****",
					caller });
		}

		try {
			// Only checks that the caller holds a valid key; the target login name can be any user
			// and no old password is checked.
			if ((caller == null) || !(caller.validateSessionKey(UserSecurityConstants.staticSecret))) {
				throw new PermissionDeniedException("Invalid caller:" + caller);
			}

			changePasswordInternal(loginName, null, newPassword);
		} finally {
			logger.exiting(CLASS, "setPassword");
		}

	}

	/**
	 * Check if caller is logged in or not.
	 */
	public boolean isLoggedIn(Caller caller, long timeInMillis) {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "isLoggedIn", new Object[] { caller, new Long(timeInMillis) });
		}

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {

			// The key is first checked against the static secret, which needs no database access;
			// only keys that pass are looked up.
			if ((caller == null) || !(caller.validateSessionKey(UserSecurityConstants.staticSecret))) {
				return false;
			}

			connection = dataSource.getConnection();
			statement = connection.prepareStatement(SELECT_ISLOGGEDIN_SQL);
			statement.setString(1, caller.getLoginName().toLowerCase());
			statement.setString(2, caller.getSessionKey());

			resultSet = statement.executeQuery();

			if (!resultSet.next()) {
				return false;
			}

			// Expiry is stored in whole seconds; example: stored 1000 with now = 999,000 ms and
			// timeInMillis 500 gives 1,000,000 > 999,500, so true, while timeInMillis 1,500 gives
			// false.
			long expireTime = resultSet.getInt(1) * 1000L;
			long now = System.currentTimeMillis();

			return expireTime > now + timeInMillis;

		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, "isLoggedIn");
		}
	}

	/**
	 * Update active status.
	 */
	public UserInfo updateActive(String loginName, boolean active, Caller caller) throws PermissionDeniedException,
			InvalidSessionKeyException, FinderException {
		String methodName = "updateActive";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, methodName, new Object[] { loginName, new Boolean(active), caller });
		}

		Connection connection = null;
		PreparedStatement statement = null;

		try {
			// Invalid callers get InvalidSessionKeyException here, while unregister and
			// setPassword use PermissionDeniedException.
			if (caller == null || !caller.validateSessionKey(UserSecurityConstants.staticSecret)) {
				throw new InvalidSessionKeyException("Invalid caller");
			}

			// check that the user exists (throws exception if not)
			UserRegistrationInfoImpl regInfo = createRegInfo(loginName);

			if (regInfo == null) {
				logger.logp(Level.WARNING, CLASS, "updateActivateDB", "Cannot update "
						+ TABLE_REGUSERS + " table, user " + loginName + " is not registered yet.");
				return null;
			}

			// Stored as 1 or 0, matching createRegInfo, which reads the flag as true only for 1.
			int activeAsInt = (active ? 1 : 0);
			connection = dataSource.getConnection();
			// The update is keyed by the lowercased name, the same key createRegInfo reads by;
			// getUser then re-reads the row so the returned info shows the new flag.
			statement = connection.prepareStatement(UPDATE_ACTIVE_SQL);
			statement.setInt(1, activeAsInt);
			statement.setString(2, loginName.toLowerCase());
			statement.executeUpdate();

			// re-read the user info
			return getUser(loginName);

		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement);
			logger.exiting(CLASS, "updateActive");
		}
	}

	/**
	 * This methods returns true if caller can authenticate a user with the login
	 * name and password pair. No session key will be issued. Login is not blocked
	 * by max number of logins per user and any existing sessions will remain
	 * active.
	 */
	public boolean canAuthenticate(String loginName, String password) throws FinderException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "canAuthenticate", new Object[] { loginName, "***" });
		}

		try {
			// Unknown names still throw FinderException; only an inactive account or a rejected
			// password yields false, and no session keys are read or written. With
			// externalAuthentication and a null password, any active user returns true.
			UserRegistrationInfoImpl regInfo = createRegInfo(loginName);
			if (regInfo.isActive) {
				if (regInfo.isLdapUser) {
					ldapLogin(loginName, password);
				} else {
					verifyPassword(loginName, regInfo.passwordHash, password);
				}
			} else {
				return false;
			}
		} catch (AuthenticationFailureException e) {
			return false;
		} finally {
			logger.exiting(CLASS, "canAuthenticate");
		}
		return true;

	}

	public AclInfo createAcl(PrincipalId firstOwner) throws CreateException {
		logger.entering(CLASS, "createAcl", firstOwner);
		try {
			// The ACL is created with firstOwner as its initial owner, and the result is the info
			// read from the new entity.
			return aclHome.create(firstOwner).getAclInfo();
		} finally {
			logger.exiting(CLASS, "createAcl");
		}
	}

	public AclInfo getAcl(AclId aclId) throws FinderException {
		logger.entering(CLASS, "getAcl", aclId);
		try {
			return aclHome.findByPrimaryKey(aclId).getAclInfo();
		} finally {
			logger.exiting(CLASS, "getAcl");
		}
	}

	public AclInfo setAclName(AclId aclId, String name, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "setAclName", new Object[] { aclId, name, caller });
		}
		try {
			// Permission checks for the change happen inside AclLocal using the caller; the info
			// is read after the change, so it reflects it.
			AclLocal acl = aclHome.findByPrimaryKey(aclId);
			acl.setName(name, caller);
			return acl.getAclInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "setAclName");
			}
		}
	}

	public AclInfo addAclEntry(AclId aclId, AclEntry entry, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "addAclEntry", new Object[] { aclId, entry, caller });
		}
		try {
			// Same find, modify and re-read pattern as setAclName; FinderException means the ACL
			// id does not exist.
			AclLocal acl = aclHome.findByPrimaryKey(aclId);
			acl.addEntry(entry, caller);
			return acl.getAclInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "addAclEntry");
			}
		}
	}

	public AclInfo removeAclEntry(AclId aclId, PrincipalId principal, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "removeAclEntry", new Object[] { aclId, principal, caller });
		}
		try {
			AclLocal acl = aclHome.findByPrimaryKey(aclId);
			acl.removeEntry(principal, caller);
			return acl.getAclInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "removeAclEntry");
			}
		}
	}

	public AclInfo addAclOwner(AclId aclId, PrincipalId owner, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "addAclOwner", new Object[] { aclId, owner, caller });
		}
		try {
			AclLocal acl = aclHome.findByPrimaryKey(aclId);
			acl.addOwner(owner, caller);
			return acl.getAclInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "addAclOwner");
			}
		}
	}

	public AclInfo removeAclOwner(AclId aclId, PrincipalId owner, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "removeAclOwner", new Object[] { aclId, owner, caller });
		}
		try {
			AclLocal acl = aclHome.findByPrimaryKey(aclId);
			acl.removeOwner(owner, caller);
			return acl.getAclInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "removeAclOwner");
			}
		}
	}

	public boolean isAclOwner(AclId aclId, PrincipalId owner) throws FinderException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "isAclOwner", new Object[] { aclId, owner });
		}
		try {
			// Read-only query without a caller, so ownership can be checked without a session.
			return aclHome.findByPrimaryKey(aclId).isOwner(owner);
		} finally {
			if (trace) {
				logger.exiting(CLASS, "removeAclEntry");
			}
		}
	}

	public void removeAcl(AclId aclId) throws FinderException, RemoveException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "removeAcl", aclId);
		}
		try {
			// The ACL entity is removed without any caller check in this method.
			AclLocal acl = aclHome.findByPrimaryKey(aclId);
			acl.remove();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "removeAcl");
			}
		}
	}

	public GroupInfo createGroup(PrincipalId firstOwner) throws CreateException {
		logger.entering(CLASS, "createGroup", firstOwner);
		try {
			// Mirrors createAcl, using the group home and returning the group's info.
			return groupHome.create(firstOwner).getGroupInfo();
		} finally {
			logger.exiting(CLASS, "createGroup");
		}
	}

	public GroupInfo getGroup(GroupId groupId) throws FinderException {
		logger.entering(CLASS, "findGroup", groupId);
		try {
			return groupHome.findByPrimaryKey(groupId).getGroupInfo();
		} finally {
			logger.exiting(CLASS, "findGroup");
		}
	}

	public void removeGroup(GroupId groupId) throws FinderException, RemoveException {
		logger.entering(CLASS, "removeGroup", groupId);
		try {
			// Removes the group without a caller check, like removeAcl.
			groupHome.findByPrimaryKey(groupId).remove();
		} finally {
			logger.exiting(CLASS, "removeGroup");
		}
	}

	public GroupInfo[] getGroups(GroupId[] ids) throws FinderException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "getGroups", ids);
		}
		try {
			// Each id is looked up in turn; the first missing id aborts the whole call with
			// FinderException and no partial array is returned.
			GroupInfo[] info = new GroupInfo[ids.length];
			for (int i = 0; i < ids.length; i++) {
				info[i] = groupHome.findByPrimaryKey(ids[i]).getGroupInfo();
			}
			return info;
		} finally {
			if (trace) {
				logger.exiting(CLASS, "getGroup");
			}
		}
	}

	public GroupInfo[] getAllGroups() throws FinderException {
		logger.entering(CLASS, "getAllGroups");
		try {
			// Ids come from SQL and each group entity is then loaded, so a group removed in
			// between causes FinderException.
			return getGroups(getAllGroupIds());
		} finally {
			logger.exiting(CLASS, "getAllGroups");
		}
	}

	public GroupId[] getAllGroupIds() {
		logger.entering(CLASS, "getAllGroupIds");

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		ArrayList groupIds = new ArrayList();

		try {

			connection = dataSource.getConnection();
			statement = connection.prepareStatement(SELECT_ALL_GROUP_IDS);

			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Group ids are read as integers from the first column of each row.
				GroupId gid = new GroupId(resultSet.getInt(1));
				groupIds.add(gid);
			}

			return (GroupId[]) groupIds.toArray(new GroupId[groupIds.size()]);
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, "getAllGroupIds");
		}
	}

	public GroupInfo setGroupName(GroupId groupId, String name, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "setGroupName", new Object[] { groupId, name, caller });
		}
		try {
			GroupLocal group = groupHome.findByPrimaryKey(groupId);
			group.setName(name, caller);
			return group.getGroupInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "setGroupName");
			}
		}
	}

	public GroupInfo addGroupMember(GroupId groupId, PrincipalId member, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "addGroupMember", new Object[] { groupId, member, caller });
		}
		try {
			GroupLocal group = groupHome.findByPrimaryKey(groupId);
			group.addMember(member, caller);
			return group.getGroupInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "addGroupMember");
			}
		}
	}

	public GroupInfo addGroupMembers(GroupId groupId, PrincipalId[] members, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "addGroupMembers", new Object[] { groupId, members, caller });
		}
		try {
			GroupLocal group = groupHome.findByPrimaryKey(groupId);
			// The array is copied into a HashSet, so a principal listed twice is passed once; a
			// null array throws NullPointerException from Arrays.asList.
			group.addMembers(new HashSet(Arrays.asList(members)), caller);
			return group.getGroupInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "addGroupMembers");
			}
		}
	}

	public GroupInfo removeGroupMember(GroupId groupId, PrincipalId member, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "removeGroupMember", new Object[] { groupId, member, caller });
		}
		try {
			GroupLocal group = groupHome.findByPrimaryKey(groupId);
			group.removeMember(member, caller);
			return group.getGroupInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "removeGroupMember");
			}
		}
	}

	public GroupInfo removeGroupMembers(GroupId groupId, PrincipalId[] members, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "removeGroupMembers", new Object[] { groupId, members, caller });
		}
		try {
			GroupLocal group = groupHome.findByPrimaryKey(groupId);
			group.removeMembers(new HashSet(Arrays.asList(members)), caller);
			return group.getGroupInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "removeGroupMembers");
			}
		}
	}

	public GroupInfo addGroupOwner(GroupId groupId, PrincipalId owner, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "addGroupOwner", new Object[] { groupId, owner, caller });
		}
		try {
			GroupLocal group = groupHome.findByPrimaryKey(groupId);
			group.addOwner(owner, caller);
			return group.getGroupInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "addGroupOwner");
			}
		}
	}

	public GroupInfo removeGroupOwner(GroupId groupId, PrincipalId owner, Caller caller) throws FinderException,
			PermissionDeniedException, InvalidSessionKeyException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "removeGroupOwner", new Object[] { groupId, owner, caller });
		}
		try {
			GroupLocal group = groupHome.findByPrimaryKey(groupId);
			group.removeOwner(owner, caller);
			return group.getGroupInfo();
		} finally {
			if (trace) {
				logger.exiting(CLASS, "removeGroupOwner");
			}
		}
	}

	public boolean isGroupOwner(GroupId groupId, PrincipalId owner) throws FinderException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "isGroupOwner", new Object[] { groupId, owner });
		}
		try {
			return groupHome.findByPrimaryKey(groupId).isOwner(owner);
		} finally {
			if (trace) {
				logger.exiting(CLASS, "isGroupOwner");
			}
		}
	}

	public GroupId[] findGroupsByName(String namePattern) {
		logger.entering(CLASS, "findGroupsByName", namePattern);

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		ArrayList groupIds = new ArrayList();

		try {
			// A null or empty pattern is refused before a connection is opened.
			if ((namePattern == null) || (namePattern.length() == 0)) {
				throw new IllegalArgumentException("namePattern must be a non-empty string");
			}

			connection = dataSource.getConnection();

			int firstWildCard = SearchExpression.indexOfFirstWildcard(namePattern);
			// A pattern containing any wildcard uses the pattern query, otherwise the exact-name
			// query; the same string is bound either way.
			if (firstWildCard >= 0) {
				statement = connection.prepareStatement(SELECT_GROUP_IDS_BY_NAMEPATTERN);
			} else {
				statement = connection.prepareStatement(SELECT_GROUP_IDS_BY_NAME);
			}
			statement.setString(1, namePattern);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				GroupId gid = new GroupId(resultSet.getInt(1));
				groupIds.add(gid);
			}

			// When LDAP groups are configured, matching LDAP group DNs are mapped to their group
			// entities and appended after the database matches; groupDn is declared outside the
			// loop so the failure message can name the DN that had no entity.
			if (getLdapUtil().isConfiguredWithGroups()) {
				String groupDn = null;
				try {
					Set groupDns = getLdapUtil().getGroupsByName(namePattern);

					for (Iterator iter = groupDns.iterator(); iter.hasNext();) {
						groupDn = (String) iter.next();

						GroupLocal group = groupHome.findByLdapDistinguishedName(groupDn);
						groupIds.add(group.getPrimaryKey());
					}
				} catch (NamingException e) {
					throw new EJBException("Error searching for ldap groups matching '" + namePattern + "'",
							e);
				} catch (FinderException e) {
					throw new EJBException("couldn't find wrapper for LDAP group '" + groupDn + "'", e);
				}
			}

			return (GroupId[]) groupIds.toArray(new GroupId[groupIds.size()]);
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, "findGroupsByName");
		}
	}

	public GroupId[] findGroupsByMember(PrincipalId memberId) {
		logger.entering(CLASS, "findGroupsByMember", memberId);

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		ArrayList groupIds = new ArrayList();

		try {
			connection = dataSource.getConnection();
			statement = connection.prepareStatement(SELECT_GROUP_IDS_BY_MEMBER);
			// Members are matched by getPrincipalIdString(); a null memberId throws
			// NullPointerException after the connection is opened, and the finally block still
			// closes it.
			statement.setString(1, memberId.getPrincipalIdString());

			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				GroupId gid = new GroupId(resultSet.getInt(1));
				groupIds.add(gid);
			}

			return (GroupId[]) groupIds.toArray(new GroupId[groupIds.size()]);

		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, "findGroupsByMember");
		}
	}

	public GroupId[] findGroupsByOwner(PrincipalId ownerId) {
		logger.entering(CLASS, "findGroupsByOwner", ownerId);

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		ArrayList groupIds = new ArrayList();

		try {
			connection = dataSource.getConnection();
			statement = connection.prepareStatement(SELECT_GROUP_IDS_BY_OWNER);
			// Owners are matched by their principal id string, the same way findGroupsByMember
			// matches members.
			statement.setString(1, ownerId.getPrincipalIdString());

			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				GroupId gid = new GroupId(resultSet.getInt(1));
				groupIds.add(gid);
			}

			return (GroupId[]) groupIds.toArray(new GroupId[groupIds.size()]);

		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, "findGroupsByOwner");
		}
	}

	public boolean isMemberOf(GroupId groupId, PrincipalId member) throws FinderException {
		boolean trace = logger.isLoggable(Level.FINER);

		if (trace) {
			logger.entering(CLASS, "isMemberOf", new Object[] { groupId, member });
		}
		try {
			return groupHome.findByPrimaryKey(groupId).isMember(member);
		} finally {
			if (trace) {
				logger.exiting(CLASS, "isMemberOf");
			}
		}
	}

	public GroupInfo findGroupByLdapDistinguishedName(String ldapDn) throws FinderException {
		logger.entering(CLASS, "findGroupByLdapDistinguishedName", ldapDn);
		try {
			return groupHome.findByLdapDistinguishedName(ldapDn).getGroupInfo();
		} finally {
			logger.exiting(CLASS, "findGroupByLdapDistinguishedName");
		}
	}

	public GroupId[] findAllLdapGroups() throws FinderException {
		logger.entering(CLASS, "findAllLdapGroups");
		try {
			Collection ldapGroups = groupHome.findAllLdapGroups();
			// The array is sized from the finder's collection and filled in iteration order.
			GroupId[] ids = new GroupId[ldapGroups.size()];

			Iterator iter = ldapGroups.iterator();
			int i = 0;
			while (iter.hasNext()) {
				GroupLocal g = (GroupLocal) iter.next();
				ids[i] = g.getGroupId();
				i++;
			}

			return ids;
		} finally {
			logger.exiting(CLASS, "findAllLdapGroups");
		}
	}

	public boolean isConfiguredWithLdap() {
		logger.entering(CLASS, "isConfiguredWithLdap");

		boolean isConf = false;
		try {
			// getLdapUtil may build the helper and read the LDAP configuration on first use; the
			// exiting trace records the result, or false if that failed.
			isConf = getLdapUtil().isConfigured();
			return isConf;
		} finally {
			logger.exiting(CLASS, "isConfiguredWithLdap", isConf);
		}
	}

	public boolean isConfiguredWithLdapGroups() {
		logger.entering(CLASS, "isConfiguredWithLdapGroups");

		boolean isConf = false;
		try {
			isConf = getLdapUtil().isConfiguredWithGroups();
			return isConf;
		} finally {
			logger.exiting(CLASS, "isConfiguredWithLdapGroups", isConf);
		}
	}

	/**
	 * @throws javax.ejb.FinderException if no DN is found for the user
	 */
	public String getDistinguishedNameByLoginName(String loginName) throws FinderException {
		logger.entering(CLASS, "getDistinguishedNameByLoginName", loginName);

		String userDN = null;

		try {
			try {
				userDN = getLdapUtil().getDistinguishedNameForUser(loginName);

				// A missing DN is a FinderException while directory errors become EJBException; in
				// both cases the exiting trace shows null.
				if (userDN == null) {
					throw new FinderException("Couldn't find dn for user " + loginName);
				}
				return userDN;
			} catch (NamingException e) {
				throw new EJBException(e);
			}
		} finally {
			logger.exiting(CLASS, "getDistinguishedNameByLoginName", userDN);
		}
	}

	/**
	 * @throws javax.ejb.FinderException if no user is found for the DN
	 */
	public String getLoginNameByDistinguishedName(String userDN) throws FinderException {
		logger.entering(CLASS, "getLoginNameByDistinguishedName", userDN);

		String loginName = null;
		try {
			try {
				loginName = getLdapUtil().getLoginNameForUser(userDN);

				// A login name not found in the directory is a FinderException, mirroring
				// getDistinguishedNameByLoginName.
				if (loginName == null) {
					throw new FinderException("Couldn't find user with dn " + userDN);
				}
				return loginName;
			} catch (NamingException e) {
				throw new EJBException(e);
			}
		} finally {
			logger.exiting(CLASS, "getLoginNameByDistinguishedName", loginName);
		}
	}

	/**
	 * Return the user ID associated with the given login name.
	 *
	 * @throws javax.ejb.FinderException if the user name is not found.
	 */
	public UserId getUserIdByLoginName(String loginName) throws FinderException {
		logger.entering(CLASS, "getUserIdByLoginName", loginName);

		UserId userId = null;
		try {
			Set loginNames = new HashSet();
			loginNames.add(loginName);
			// With a single name the helper either returns at least one id or throws, so next()
			// always has an element; if several rows match, the id returned depends on HashSet
			// order.
			HashSet userIds = getUserIdsByLoginNames(loginNames);
			userId = (UserId) userIds.iterator().next();
			return userId;
		} finally {
			logger.exiting(CLASS, "getUserIdByLoginName", userId);
		}
	}

	/**
	 * Method that given a set of loginnames looks up the internal userIds for these
	 * users
	 *
	 * @throws javax.ejb.FinderException if a login name is not found.
	 */
	HashSet getUserIdsByLoginNames(Set loginNames) throws FinderException {
		final String METHOD_NAME = "getUserIdsByLoginNames";
		logger.entering(CLASS, METHOD_NAME, loginNames);

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		HashSet userIds = new HashSet();

		try {
			String userIdStr;
			int size = loginNames.size();
			// An empty set returns an empty result without opening a connection.
			if (size == 0) {
				return userIds;
			}
			connection = dataSource.getConnection();

			// 1. first SELECT all ids whos corresponding loginName is encoded as
			// expected
			StringBuffer sql = new StringBuffer(SELECT_USER_IDS_BY_LOGIN_NAMES);
			// Appends "=?" for one name or " IN (?,?,?)" for three names, one placeholder per
			// name, to SELECT_USER_IDS_BY_LOGIN_NAMES.
			if (size == 1) {
				sql.append("=?");
			} else {
				sql.append(" IN (");
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append("?");
					} else {
						sql.append(",?");
					}
				}
				sql.append(")");
			}
			String sqlStr = new String(sql);
			logger.logp(Level.FINEST, CLASS, METHOD_NAME, sqlStr);
			statement = connection.prepareStatement(sqlStr);

			// the loginnames are case insensitive and are stored in
			// the db in uppercase
			{
				Iterator iterator = loginNames.iterator();
				for (int i = 1; i <= size; i++) {
					String loginName = (String) iterator.next();
					// Names are uppercased and then encoded with JDBCUtil.encodeString, so "Bob"
					// and "BOB" bind the same value.
					String encodedLoginName = JDBCUtil.encodeString(loginName.toUpperCase());
					statement.setString(i, encodedLoginName);
				}
			}
			resultSet = statement.executeQuery();

			HashSet namesFound = new HashSet();

			while (resultSet.next()) {
				userIdStr = resultSet.getString(1);
				userIds.add(new UserId(userIdStr));
				String loginNameFound = resultSet.getString(2);
				// Decoded back, so namesFound holds plain stored names that are compared with
				// loginName.toUpperCase() below.
				loginNameFound = JDBCUtil.decodeString(loginNameFound);
				namesFound.add(loginNameFound);
			}

			// 2. For those names not found in DB, look for them in LDAP.
			Iterator iterator = loginNames.iterator();
			while (iterator.hasNext()) {
				String loginName = (String) iterator.next();

				// A name missing from the database is registered as an LDAP user when LDAP has a
				// DN for it; an existing registration only produces NotUniqueException, which is
				// logged and ignored. The added LdapUserId gets a fresh id from idGenerator on
				// each call.
				if (!namesFound.contains(loginName.toUpperCase())) {
					// check if the user is in LDAP, create an ldap user id
					// if the user is found
					if ((getLdapUtil().isConfigured() && (getLdapUtil().getDistinguishedNameForUser(loginName) != null))) {
						// register the LDAP user unless it is already registered
						try {
							createRegInfo(loginName, null, true, true);
						} catch (NotUniqueException e) {
							logger.finest("User " + loginName + " is already registerred, skipping create");
						}

						userIds.add(new LdapUserId(idGenerator.createId(), loginName));
					} else {
						// ObjectNotFoundException is a FinderException, so the first unknown
						// non-LDAP name aborts the whole lookup and discards ids already found.
						throw new ObjectNotFoundException("Couldn't find userId for user: " + loginName);
					}
				}
			}

			return userIds;
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} catch (NamingException e) {
			throw new EJBException(e);
		} catch (CreateException e) {
			throw new EJBException(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, METHOD_NAME);
		}
	}

	/**
	 * Queries the user data for data matching the specified criteria, and returns
	 * the UserIds of the users that matched.
	 *
	 * @throws java.lang.IllegalArgumentException on illegal arguments
	 */
	public UserId[] findUserDataIdsByAttributeValues(String[] attributeGroups, String[] attributes,
			int[] operators, String[] values, Caller caller) throws PermissionDeniedException,
			InvalidSessionKeyException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "findUserDataIdsByAttributeValues", new Object[] { attributeGroups, attributes,
					operators, values, caller });
		}

		try {
			// All validation and the search itself happen in findUserIdsInternal; this method only
			// adds tracing.
			return findUserIdsInternal(attributeGroups, attributes, operators, values, caller);
		} finally {
			logger.exiting(CLASS, "findUserIdsByAttributeValues");
		}
	}

	/**
	 * Generates a new session key for the user and stores it in the db.
	 */
	private String createSessionKey(String loginName, UserId userId, long now) {
		// Example: now = 1,000,000 ms and a lifetime of 3,600,000 ms give expireTime 4,600,000 ms,
		// passed into the key and stored as 4600 seconds.
		long expireTime = now + sessionKeyExpireTime;

		// The key combines user id, login name, expiry, the static secret later passed to
		// validateSessionKey, and a fresh raw id of size 8 from idGenerator.
		String sessionKey = Caller.generateSessionKey(userId, loginName, expireTime,
				UserSecurityConstants.staticSecret, idGenerator.createRawId(8));

		// Store session key in db.

		Connection connection = null;
		PreparedStatement statement = null;

		try {
			connection = dataSource.getConnection();

			statement = connection.prepareStatement(INSERT_SESSIONINFO_SQL);
			// Stored under the lowercased name; isLoggedIn, loadSessionKeys and the delete methods
			// all look keys up by the lowercased name.
			statement.setString(1, loginName.toLowerCase());
			statement.setString(2, sessionKey);
			// Seconds are cast to int, matching the getInt reads in isLoggedIn and
			// loadSessionKeys.
			statement.setInt(3, (int) (expireTime / 1000L));
			statement.executeUpdate();
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement);
		}

		return sessionKey;
	}

	/**
	 * Queries the user data for data matching the specified criteria, and returns
	 * the UserIds of the users that matched.
	 */
	protected UserId[] findUserIdsInternal(String[] attributeGroups, String[] attributes, int[] operators,
			String[] values, Caller caller) throws PermissionDeniedException, InvalidSessionKeyException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "findUserIdsInternal", new Object[] { attributeGroups, attributes, operators,
					values, caller });
		}

		try {
			if (attributeGroups == null) {
				throw new IllegalArgumentException("null attributeGroups");
			}

			if (attributes == null) {
				throw new IllegalArgumentException("null attributes");
			}

			if (operators == null) {
				throw new IllegalArgumentException("null operators");
			}

			if (values == null) {
				throw new IllegalArgumentException("null values");
			}

			// The four arrays are parallel, index i describing one criterion, so they must share
			// one length; lengths 2, 2, 3, 2 are rejected before any search.
			int numAttributes = attributeGroups.length;
			if ((attributes.length != numAttributes) || (values.length != numAttributes)
					|| (operators.length != numAttributes)) {
				throw new IllegalArgumentException("attribute/value/operator arrays not same size (" + numAttributes
						+ "!=" + attributes.length + "!=" + operators.length + "!=" + values.length + ")");
			}

			// see if at least one of the attributes is a pure DB attribute, and
			// one is a LDAP attribute
			// also, copy the LDAP attributes into its own search expression to
			// be able to use directly
			SearchExpression expr = null;
			SearchExpression exprLdapAttrsInDB = null;
			ArrayList ldapComponentValueExprs = null;

			for (int i = 0; i < numAttributes; i++) {
				String group = attributeGroups[i];
				String attribute = attributes[i];
				if (group == null) {
					throw new IllegalArgumentException("null attributeGroups[" + i + "]");
				}
				if (attribute == null) {
					throw new IllegalArgumentException("null attributes[" + i + "]");
				}
				// map the user operator to the search expression operator
				int newOp = -1;
				// Client operators 0 to 3 map to search-expression operators 1, 2, 7 and 8; any
				// other value is an IllegalArgumentException naming the index.
				switch (operators[i]) {
				case 0:
					newOp = 1;
					break;
				case 1:
					newOp = 2;
					break;
				case 2:
					newOp = 7;
					break;
				case 3:
					newOp = 8;
					break;
				default:
					throw new IllegalArgumentException("bad operators[" + i + "] (" + operators[i] + ")");
				}

				// Criteria are split by whether LdapUtil treats the attribute as an LDAP user
				// attribute: others go into expr, LDAP ones into exprLdapAttrsInDB, and both start
				// from the user major and the latest version and add each criterion with and().
				if (!(getLdapUtil().isLdapUserAttribute(attributeGroups[i], attributes[i]))) {
					if (expr == null) {
						// we will not search for old versions of users
						expr = new Major(getMajorConfig().getMajorId()).and(new Version(VersionedContentId.LATEST));
					}
					ComponentValue cvi = new ComponentValue(attributeGroups[i], attributes[i], values[i], newOp);
					// check for wildcard in the attribute name
					if (SearchExpression.indexOfFirstWildcard(attribute) >= 0) {
						cvi.setNameOp(7);
					}
					expr = expr.and(cvi);
				} else {
					if (exprLdapAttrsInDB == null) {
						// we will not search for old versions of users
						exprLdapAttrsInDB = new Major(getMajorConfig().getMajorId()).and(new Version(VersionedContentId.LATEST));
						ldapComponentValueExprs = new ArrayList();
					}

					// adds the component value check to the already begun
					// version expression
					ComponentValue cvi = new ComponentValue(attributeGroups[i], attributes[i], values[i], newOp);
					ldapComponentValueExprs.add(cvi);
					exprLdapAttrsInDB = exprLdapAttrsInDB.and(cvi);
				}
			}

			// If every criterion is an LDAP attribute, uids stays empty until the LDAP branch
			// replaces it; with no criteria at all both flags are false and the result is an empty
			// array.
			boolean searchPureDBAttributes = expr != null;
			boolean searchLDAPAttributes = exprLdapAttrsInDB != null;

			// execute DB query for non LDAP attributes
			Collection uids = Collections.EMPTY_SET; // collection of the id of the found user
										// data content
			if (searchPureDBAttributes) {
				// Content ids from the CM search are translated to user ids by
				// getUserIdsByContentIds, which requires them all to share one major.
				ContentId[] dbMatchIds = getCMServer().findContentIdsBySearchExpression(expr, caller);
				uids = getUserIdsByContentIds(dbMatchIds);
			}

			// do the search of LDAP
			// 1. look for content with the LDAP attributes in the DB
			// 2. search LDAP for them.
			// 3. return the intersection of the two sets
			if (searchLDAPAttributes) {
				// 1. look for content with the LDAP attributes in the DB
				ContentId[] ldapDbMatchIds = getCMServer().findContentIdsBySearchExpression(exprLdapAttrsInDB,
						caller);
				Set uidsLdapAttrsInDB = getUserIdsByContentIds(ldapDbMatchIds);

				// 2. search LDAP for them.
				Set ldapUsers;
				try {
					// LDAP is searched with the full criteria arrays and empty arrays for the
					// first two arguments; element 0 of each result is taken as the login name.
					Set foundUsersAttrs = getLdapUtil().getAttrsFromUsersWithAttrValues(
							new String[0], new String[0], attributeGroups, attributes, operators, values);

					Iterator retAttrs = foundUsersAttrs.iterator();

					HashSet ldapLoginNames = new HashSet();
					while (retAttrs.hasNext()) {
						// the first element of each search result is the login name
						Object[] userAttrs = (Object[]) retAttrs.next();
						String loginName = (String) userAttrs[0];
						ldapLoginNames.add(loginName);
					}
					// Resolving these names may register LDAP users that have no row yet, as a
					// side effect of getUserIdsByLoginNames.
					ldapUsers = getUserIdsByLoginNames(ldapLoginNames);
				} catch (NamingException e) {
					throw new EJBException(e);
				} catch (FinderException e) {
					throw new EJBException(e);
				}

				// 3. return the intersection of the two sets
				uidsLdapAttrsInDB.removeAll(ldapUsers);

				// The result is ldapUsers plus the DB-stored LDAP matches absent from ldapUsers,
				// both limited to uids when DB criteria exist. Example: ldapUsers {A,B},
				// uidsLdapAttrsInDB {B,C}, uids {A,C,D}: removeAll leaves {C}, retainAll gives {A}
				// and {C}, and the result is {A,C}.
				if (searchPureDBAttributes) {
					// keep only the elements that are in the uids
					ldapUsers.retainAll(uids);

					// only keep the intersection of DB queried elements and the
					// LDAP queried attributes
					uidsLdapAttrsInDB.retainAll(uids);
				}
				ldapUsers.addAll(uidsLdapAttrsInDB);
				uids = ldapUsers;
			}

			return (UserId[]) uids.toArray(new UserId[uids.size()]);
		} catch (FinderException e) {
			// FinderException from the CM search or id translation becomes EJBException, leaving
			// only the declared permission and session exceptions checked for clients.
			throw new EJBException(e);
		} finally {
			logger.exiting(CLASS, "findUserIdsInternal");
		}
	}

	/**
	 * Method that given a list of ContentIds translate to the UserIds that
	 * corresponds to these ContentIds
	 *
	 * @throws javax.ejb.FinderException if a content record was not found.
	 */
	protected HashSet getUserIdsByContentIds(ContentId[] contentIds) throws FinderException {
		final String METHOD_NAME = "getUserIdsByContentIds";
		logger.entering(CLASS, METHOD_NAME, contentIds);

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		HashSet userIds = new HashSet();

		try {
			String userIdStr;
			int count = contentIds.length;
			// An empty array returns an empty set without a connection, which also ends the
			// recursion for an empty trailing batch.
			if (count == 0) {
				return userIds;
			}

			connection = dataSource.getConnection();
			// Example: 2,500 ids on Oracle give 2500/1000+1 = 3 batches of 1000, 1000 and 500,
			// each queried by a recursive call; 2,000 ids give a third, empty batch that returns
			// at once.
			if (count > 1000 && JDBCUtil.isOracle(connection)) {
				// on oracle, divide the request into smaller shares (1000
				// ids each) and let one recursive call each query for the
				// userIds
				connection.close();
				connection = null;
				int numberOfBatches = ((count / 1000) + 1);
				int offset;
				ContentId[] part;
				for (int i = 0; i < numberOfBatches; i++) {
					// make an array of contentIds of each batch,
					// i.e copy a part of contentIds to part
					offset = 1000 * i;
					part = new ContentId[Math.min(count - offset, 1000)];
					System.arraycopy(contentIds, offset, part, 0, part.length);
					userIds.addAll(getUserIdsByContentIds(part));
				}
				return userIds;
			}

			// Placeholder 1 is the shared major and placeholders 2 onward are the minors; three
			// ids append " IN (?,?,?)" and bind major, minor1, minor2, minor3.
			StringBuffer sql = new StringBuffer(SELECT_USER_IDS_BY_MINORS);
			if (count == 1) {
				sql.append("=?");
			} else {
				sql.append(" IN (");
				for (int i = 0; i < count; i++) {
					if (i == 0) {
						sql.append("?");
					} else {
						sql.append(",?");
					}
				}
				sql.append(")");
			}
			String sqlStr = new String(sql);
			logger.logp(Level.FINEST, CLASS, METHOD_NAME, sqlStr);
			statement = connection.prepareStatement(sqlStr);

			// All ContentIds must be of same major
			int currMajor = contentIds[0].getMajor();
			statement.setInt(1, currMajor);

			for (int i = 0; i < count; i++) {
				ContentId contentId = contentIds[i];
				int major = contentId.getMajor();
				int minor = contentId.getMinor();
				// --- Check arguments
				if (contentId instanceof ExternalContentId) {
					if ((major < 0) || (minor < 0)) {
						throw new IllegalArgumentException("Can not handle ExternalContentIds (" + contentId + ")");
					}
				}
				if (major != currMajor) {
					throw new IllegalArgumentException("All ContentIds must have the same major, "
							+ major + " != " + currMajor);
				}
				// --- Set values to statement
				statement.setInt(2 + i, minor);
			}
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				userIdStr = resultSet.getString(1);
				userIds.add(new UserId(userIdStr));
			}

			return userIds;
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, METHOD_NAME);
		}
	}

	/**
	 * @return the CMServer local interface
	 */
	protected CMServerLocal getCMServer() {

		CMServerLocalHome cmServerHome;

		// Looked up and created once per bean instance; lookup or create failures become
		// EJBException and leave cmServer null, so the next call tries again.
		if (cmServer == null) {
			try {
				Context jndiContext = new InitialContext();
				Object home = jndiContext.lookup("java:comp/env/ejb/CMServerLocal");
				cmServerHome = (CMServerLocalHome) PortableRemoteObject.narrow(home, CMServerLocalHome.class);

				cmServer = cmServerHome.create();

			} catch (CreateException e) {
				throw new EJBException(e);
			} catch (NamingException e) {
				throw new EJBException(e);
			}
		}

		return cmServer;
	}

	protected String generatePasswordHash(String password) {
		String hashedPassword;

		// Schemes other than 5 come from LdapUtil.encodePassword as bytes decoded as UTF-8; scheme
		// 5 uses idGenerator.hashPassword directly.
		if (passwordScheme != 5) {
			try {
				hashedPassword = new String(
						LdapUtil.encodePassword(password, idGenerator, passwordScheme),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new EJBException(e);
			}

		} else {
			// old password format
			hashedPassword = idGenerator.hashPassword(password);
		}

		return hashedPassword;
	}

	protected void changePasswordInternal(String loginName, String oldPassword, String newPassword)
			throws FinderException, InvalidPasswordException, PermissionDeniedException,
			AuthenticationFailureException {

		// The new password is validated before the user is read, so a too-short password fails
		// even for an unknown user.
		checkPassword(newPassword);

		// 0. check if the user is an LDAP user
		UserRegistrationInfoImpl regInfo = createRegInfo(loginName);

		// LDAP user: check the old password in ldap (only if supplied)
		// and then set password
		if (regInfo.isLdapUser) {
			// check the old password first
			if (oldPassword != null) {
				// LDAP users have their old password checked by ldapLogin when given, and
				// ldapSetPassword writes the new one; the registration table is not touched.
				ldapLogin(loginName, oldPassword);
			}

			ldapSetPassword(loginName, newPassword);
			return;
		}

		// is the password correct or not?
		if (oldPassword != null) {
			// With an old password given it must verify; verifyPassword may rewrite the hash under
			// autoconvert, and setPasswordHash then overwrites it with the new password's hash.
			verifyPassword(loginName, regInfo.passwordHash, oldPassword);
		}

		setPasswordHash(loginName, newPassword);
	}

	protected void setPasswordHash(String loginName, String password) {
		// The hash is computed before the connection opens; the update matches the lowercased
		// name, and an unknown name updates no row without error.
		String hashedPassword = generatePasswordHash(password);
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			connection = dataSource.getConnection();

			statement = connection.prepareStatement(UPDATE_PASSWORDHASH_SQL);
			statement.setString(1, hashedPassword);
			statement.setString(2, loginName.toLowerCase());
			statement.executeUpdate();
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement);
		}
	}

	protected void verifyPassword(String loginName, String hashedPassword, String password)
			throws AuthenticationFailureException {
		boolean passwordVerified = false;

		// With external authentication a null password passes before the stored hash is even
		// checked.
		if (externalAuthentication && (password == null)) {
			return;
		}

		// A null stored hash raises EJBException rather than AuthenticationFailureException.
		if (hashedPassword == null) {
			throw new EJBException("User " + loginName + " has a null passwordHash");
		}

		if (password == null) {
			throw new AuthenticationFailureException("null password");
		}

		// Scheme 0 accepts the stored value if it equals the password as given or its idGenerator
		// hash.
		if (passwordScheme == 0) {
			passwordVerified = password.equals(hashedPassword)
					|| idGenerator.hashPassword(password).equals(hashedPassword);
		} else {
			// Otherwise the scheme is read from the stored hash's prefix; a hash without a
			// recognised prefix is treated as scheme 5.
			int scheme = LdapUtil.parsePasswordScheme(hashedPassword);

			if (scheme == -1) {
				scheme = 5;
			}

			passwordVerified = verifyPasswordHash(password, hashedPassword, idGenerator, scheme);

			// Example: configured scheme 2 and a stored scheme 5 hash; after a correct password
			// the hash is rewritten with scheme 2, so the next login parses scheme 2 from its
			// prefix.
			if (autoconvertPasswords && passwordVerified && (passwordScheme != scheme)) {
				// Generate new password hash so the correct encryption
				// scheme is used
				setPasswordHash(loginName, password);
			}
		}

		if (!passwordVerified) {
			throw new AuthenticationFailureException("wrong password");
		}
	}

	/**
	 * Verifies a password hash created by generatePasswordHash
	 */
	public static boolean verifyPasswordHash(String password, String hashedPassword, IdGenerator idGenerator) {
		// Same prefix detection as verifyPassword, for use without a bean instance; there is no
		// scheme 0 rule and no conversion.
		int scheme = LdapUtil.parsePasswordScheme(hashedPassword);

		if (scheme == -1) {
			scheme = 5;
		}

		return verifyPasswordHash(password, hashedPassword, idGenerator, scheme);
	}

	public static boolean verifyPasswordHash(String password, String hashedPassword, IdGenerator idGenerator,
			int scheme) {
		boolean passwordVerified = false;

		// Scheme 5 compares the idGenerator.hashPassword output with the stored string as is.
		if (scheme == 5) {
			// old password format
			passwordVerified = idGenerator.hashPassword(password).equals(hashedPassword);
		} else {
			// SHA-1 and MD5 hashes, optionally salted, are verified by
			// digesting the password (and salt) and comparing

			String digAlg = null;
			int digLen = 0;
			boolean salted = false;

			// Cases 2 and 4 set salted and fall through to 1 and 3, which pick the digest and its
			// length; any other scheme returns false.
			switch (scheme) {
			case 2:
				salted = true;
				// falls through to the non-salted variant
			case 1:
				digAlg = "SHA-1";
				digLen = 20;
				break;
			case 4:
				salted = true;
			case 3:
				digAlg = "MD5";
				digLen = 16;
				break;
			default:
				return false;
			}

			// remove prefix, decode password
			String passwordSchemeStr = LdapUtil.getPasswordSchemeString(scheme);
			// The scheme's prefix is stripped by length and the rest Base64-decoded; the decoded
			// bytes are the digest followed by any salt.
			hashedPassword = hashedPassword.substring(passwordSchemeStr.length());

			byte[] hash = Base64.decode(hashedPassword);

			// Example: a salted SHA-1 value decoding to 24 bytes holds a 20-byte digest and 4 salt
			// bytes; fewer than 21 bytes, or a failed decode, is treated as a corrupt stored
			// password.
			if ((hash == null) || (hash.length < digLen + (salted ? 1 : 0))) {
				throw new EJBException("stored password corrupt");
			}

			try {
				MessageDigest md = MessageDigest.getInstance(digAlg);
				// The digest covers the UTF-8 password bytes followed by the salt bytes.
				md.update(LdapUtil.utf8Bytes(password));

				if (salted) {
					md.update(hash, digLen, hash.length - digLen);
				}

				byte[] digest = md.digest();
				byte[] stored = new byte[digLen];
				System.arraycopy(hash, 0, stored, 0, digLen);

				// Only the first digLen stored bytes are compared with the fresh digest.
				passwordVerified = MessageDigest.isEqual(digest, stored);
			} catch (NoSuchAlgorithmException e) {
				throw new EJBException(e);
			}
		}

		return passwordVerified;
	}

	protected void ldapLogin(String loginName, String password) throws AuthenticationFailureException {
		try {
			// The DN is resolved before the configured check, so an unknown DN raises EJBException
			// from getLdapUserDN first; with external authentication a null password then passes
			// without a password check in LDAP.
			String ldapUserDN = getLdapUserDN(loginName);

			if (!getLdapUtil().isConfigured()) {
				throw new EJBException("Can't login LDAP user since LDAP isn't configured");
			}

			if (externalAuthentication && (password == null)) {
				return;
			}

			if (!(getLdapUtil().isValidPassword(ldapUserDN, password))) {
				throw new AuthenticationFailureException("wrong password");
			}
		} catch (NamingException e) {
			throw new EJBException(e);
		}
	}

	protected String getLdapUserDN(String loginName) {
		try {
			String dn = getLdapUtil().getDistinguishedNameForUser(loginName);

			// A missing DN is an EJBException here, not a FinderException, since callers reach
			// this only for users already marked as LDAP users.
			if (dn == null) {
				throw new EJBException("Can't find DN for LDAP user '" + loginName);
			}
			return dn;
		} catch (NamingException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * @throws PermissionDeniedException if LDAP is not write enabled
	 */
	protected void ldapSetPassword(String loginName, String newPassword) throws PermissionDeniedException {
		try {
			// Write access is checked before the DN lookup; idGenerator is passed on to
			// LdapUtil.setPassword.
			if (!(getLdapUtil().isWriteEnabled())) {
				throw new PermissionDeniedException("password change not allowed for LDAP users");
			}

			String ldapUserDN = getLdapUserDN(loginName);

			getLdapUtil().setPassword(ldapUserDN, newPassword, idGenerator);

		} catch (NamingException e) {
			throw new EJBException(e);
		}
	}

	protected String checkLoginName(String loginName) throws InvalidLoginNameException {
		if (loginName == null) {
			throw new InvalidLoginNameException("null login name");
		}

		// Lowercased before trimming; a name such as " a " is too short once trimmed.
		loginName = loginName.toLowerCase();
		loginName = loginName.trim();

		if (loginName.length() < 2) {
			throw new InvalidLoginNameException("too short login name");
		}

		// The returned name is normalised, and the strict check receives it already lowercased and
		// trimmed.
		if (strictLoginNameCheck) {
			return checkLoginNameStrict(loginName);
		} else {
			return loginName;
		}
	}

	protected String checkLoginNameStrict(String loginName) throws InvalidLoginNameException {
		if (loginName.length() > 32) {
			throw new InvalidLoginNameException("too long login name");
		}

		// getBytes uses the platform default charset, so each check works on bytes; a non-ASCII
		// letter encoded in UTF-8 gives bytes outside 'a'..'z' and fails.
		byte[] chars = loginName.getBytes();

		// first char must be lower case alphabetic
		if ((chars[0] < 'a') || (chars[0] > 'z')) {
			throw new InvalidLoginNameException("invalid first character: '" + (char) chars[0] + "' (" + chars[0]
					+ ')');
		}

		// other than first and last, all allowed chars are lower case
		// alphabetic, numeric, or .-_
		for (int i = 1; i < (chars.length - 1); i++) {
			// Middle bytes may be a-z, 0-9, '_' or the range '-'..'.', which holds just '-' and
			// '.'. Example: "jo.smith" passes, while "jo smith" fails on the space.
			if (!(((chars[i] >= 'a') && (chars[i] <= 'z')) || ((chars[i] >= '0') && (chars[i] <= '9')) || ((chars[i] >= '-') && (chars[i] <= '.')) || (chars[i] == '_'))) {
				throw new InvalidLoginNameException("invalid character: '" + (char) chars[i] + "' (" + chars[i]
						+ ')');
			}
		}

		// last char must be lower case alphabetic
		if ((chars[chars.length - 1] < 'a') || (chars[chars.length - 1] > 'z')) {
			throw new InvalidLoginNameException("invalid last character: '"
					+ (char) chars[chars.length - 1] + "' (" + chars[chars.length - 1] + ')');
		}

		// .. not allowed anywhere
		if (loginName.indexOf("..") >= 0) {
			throw new InvalidLoginNameException("'..' is not allowed");
		}

		// check for forbidden prefixes
		for (Iterator forbiddenPrefixes = forbiddenLoginNamePrefixes.iterator(); forbiddenPrefixes.hasNext();) {
			String forbiddenPrefix = (String) forbiddenPrefixes.next();

			// Prefixes are matched with startsWith on the normalised name, so a prefix "adm"
			// rejects "admin".
			if (loginName.startsWith(forbiddenPrefix)) {
				throw new InvalidLoginNameException("forbidden prefix: " + forbiddenPrefix);
			}
		}

		return loginName;
	}

	protected void checkPassword(String password) throws InvalidPasswordException {
		if (password == null) {
			throw new InvalidPasswordException("Password was null.");
		}
		// Example: with a minimum of 6, "abcde" fails and "abcdef" passes.
		if (password.length() < minimumPasswordLength) {
			throw new InvalidPasswordException("Password was too short (must be " + minimumPasswordLength
					+ " chars).");
		}
	}

	protected LdapUtil getLdapUtil() {
		if (ldapUtil == null) {
			try {
				// The component group map is read once and handed to LdapUtil; later configuration
				// changes are not seen until setSessionContext clears the field.
				MajorConfigRead userMajorConfig = getMajorConfig();

				// getComponentGroups relies on an initialized userMajorConfig
				userMajorConfig.initMajorConfigVersion("UserData");

				Map ldapConfig = userMajorConfig.getComponentGroup("dorvavia.ldap");
				ldapUtil = new LdapUtil(ldapConfig);
			} catch (NamingException e) {
				throw new EJBException(e);
			} catch (SQLException e) {
				throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
			}
		}

		return ldapUtil;
	}

	protected void removeUserSessionKeys(String loginNameLowerCase) {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			connection = dataSource.getConnection();
			// Removes every key of the name in one statement, including unexpired ones.
			statement = connection.prepareStatement(DELETE_ALL_SESSIONKEYS_SQL);
			statement.setString(1, loginNameLowerCase);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement);
		}
	}

	protected void removeUserSessionKey(String loginNameLowerCase, String sessionKey) {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			connection = dataSource.getConnection();
			// Deletes only the row matching both the lowercased name and this exact key; an
			// unknown key deletes nothing.
			statement = connection.prepareStatement(DELETE_SESSIONKEY_SQL);
			statement.setString(1, loginNameLowerCase);
			statement.setString(2, sessionKey);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement);
		}
	}

	protected void removeUserSessionKeys(String loginNameLowerCase, Collection sessionKeys) {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			connection = dataSource.getConnection();
			statement = connection.prepareStatement(DELETE_SESSIONKEY_SQL);

			for (Iterator iterator = sessionKeys.iterator(); iterator.hasNext();) {
				String sessionKey = (String) iterator.next();
				statement.setString(1, loginNameLowerCase);
				statement.setString(2, sessionKey);
				statement.addBatch();
			}

			// All deletes are sent as one batch sized by the collection.
			JDBCUtil.executeBatch(statement, sessionKeys.size(), false);
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement);
		}
	}

	protected List[] loadSessionKeys(String loginNameLowerCase) {
		ArrayList validSessionKeys = new ArrayList();
		ArrayList invalidSessionKeys = new ArrayList();

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			connection = dataSource.getConnection();
			statement = connection.prepareStatement(SELECT_SESSIONKEYS_SQL);
			statement.setString(1, loginNameLowerCase);
			resultSet = statement.executeQuery();

			long now = System.currentTimeMillis();

			while (resultSet.next()) {
				String key = resultSet.getString(1);
				// A key whose expiry equals now still counts as valid; only strictly earlier ones
				// are expired.
				long expireTime = resultSet.getInt(2) * 1000L;

				if (expireTime < now) {
					invalidSessionKeys.add(key);
				} else {
					validSessionKeys.add(key);
				}
			}
		} catch (SQLException e) {
			// SQL errors go through safeEjbOrDeadlockException with the connection, unlike the
			// other SQL methods here.
			throw JDBCUtil.safeEjbOrDeadlockException(connection, e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
		}

		return new List[] { validSessionKeys, invalidSessionKeys };
	}

	protected UserRegistrationInfoImpl createRegInfo(String loginName, String password, boolean isLdapUser,
			boolean isActive) throws NotUniqueException, CreateException {
		logger.entering(CLASS, "createRegInfo", new Object[] { loginName, "***", isLdapUser, isActive });

		UserRegistrationInfoImpl regInfo = new UserRegistrationInfoImpl();

		{
			regInfo.regTime = System.currentTimeMillis();

			regInfo.isLdapUser = isLdapUser;
			regInfo.isActive = isActive;

			// LDAP users get the fixed marker "{LDAPUSER}" instead of a hash, so their password
			// argument is ignored.
			if (regInfo.isLdapUser) {
				regInfo.passwordHash = "{LDAPUSER}";
			} else {
				regInfo.passwordHash = generatePasswordHash(password);
			}
		}

		String loginNameLowerCase = loginName.toLowerCase();

		Connection connection = null;
		PreparedStatement statement = null;

		try {
			// Check that no user already has the login name
			try {
				// The existing row is read without the LDAP check, so an unregistered name gives
				// FinderException and falls through to the insert below.
				UserRegistrationInfoImpl conflictingRegInfo = createRegInfo(loginName, false);

				// An existing LDAP row gives NotUniqueException; an existing non-LDAP row also
				// does when the new user is an LDAP user, and for a new non-LDAP user it is reused
				// only if getUserIdByLoginName finds no user id, in which case the stale row is
				// deleted.
				if (conflictingRegInfo.isLDAPUser()) {
					throw new NotUniqueException("An LDAP user with login name " + loginName + " already exists");
				} else {
					try {
						// check for old dead user Content
						if (!isLdapUser) {
							this.getUserIdByLoginName(loginName);
						}

						throw new NotUniqueException("A user with login name " + loginName + " already exists");
					} catch (FinderException e) {
						logger.info("Re-using login name " + loginName);
						// remove old, dead registeredusers record
						connection = dataSource.getConnection();
						statement = connection.prepareStatement(DELETE_REGISTEREDUSER_SQL);
						statement.setString(1, loginNameLowerCase);
						statement.executeUpdate();
					} finally {
						// Only the statement is closed here; the connection stays open for the
						// insert below.
						JDBCUtil.close(statement);
						statement = null;
					}
				}
			} catch (FinderException e) {
				// no registration exists for this user
			}

			// continuing from above where connection already open
			if (connection == null) {
				connection = dataSource.getConnection();
			}

			// write the registration to the registeredusers table
			statement = connection.prepareStatement(INSERT_REGISTEREDUSER_SQL);
			statement.setString(1, loginNameLowerCase);
			statement.setString(2, regInfo.passwordHash);
			// regTime is stored as int seconds and the flags as 1 or 0, the forms
			// createRegInfo(String, boolean) reads back.
			statement.setInt(3, (int) (regInfo.regTime / 1000L));
			statement.setInt(4, regInfo.isActive ? 1 : 0);
			statement.setInt(5, regInfo.isLdapUser ? 1 : 0);
			statement.executeUpdate();

			return regInfo;
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} finally {
			JDBCUtil.close(connection, statement);

			logger.exiting(CLASS, "createRegInfo", regInfo);
		}
	}

	protected UserRegistrationInfoImpl createRegInfo(String loginName) throws FinderException {
		// The default lookup includes the LDAP check, so an LDAP user without a row raises
		// EJBException instead of FinderException.
		return createRegInfo(loginName, true);
	}

	protected UserRegistrationInfoImpl createRegInfo(String loginName, boolean checkLDAP) throws FinderException {
		logger.entering(CLASS, "createRegInfo", loginName);

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		UserRegistrationInfoImpl regInfo = null;

		try {
			connection = dataSource.getConnection();
			statement = connection.prepareStatement(SELECT_REGISTEREDUSER_SQL);
			// Looks up by the lowercased name, matching how rows are inserted.
			statement.setString(1, loginName.toLowerCase());
			resultSet = statement.executeQuery();

			// An LDAP user that has no registration is unexpected here
			if (!resultSet.next()) {
				// getUserIdsByLoginNames registers the LDAP users it resolves, so a missing row
				// for a name LDAP knows is reported as an EJBException; without checkLDAP or
				// without an LDAP match it is a plain FinderException.
				if (checkLDAP && getLdapUtil().isConfigured()
						&& (getLdapUtil().getDistinguishedNameForUser(loginName) != null)) {
					throw new EJBException("Bug, ldap user wasn't present: " + loginName);
				} else {
					throw new FinderException("User '" + loginName + "' doesn't exist");
				}
			}

			regInfo = new UserRegistrationInfoImpl();
			regInfo.passwordHash = resultSet.getString(1);
			// Time columns hold seconds and are converted to milliseconds, e.g. 1,000 becomes
			// 1,000,000.
			regInfo.regTime = resultSet.getInt(2) * 1000L;
			regInfo.lastLoginTime = resultSet.getInt(3) * 1000L;
			regInfo.numLogins = resultSet.getInt(4);
			regInfo.isLdapUser = resultSet.getInt(5) == 1;
			regInfo.isActive = resultSet.getInt(6) == 1;
		} catch (SQLException e) {
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
		} catch (NamingException e) {
			throw new EJBException(e);
		} finally {
			JDBCUtil.close(connection, statement, resultSet);
			logger.exiting(CLASS, "createRegInfo", regInfo);
		}

		return regInfo;
	}
}
