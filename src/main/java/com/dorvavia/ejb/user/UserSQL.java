/*
 * Holds parameterized SQL strings for session keys in sessioninfo, account rows in
 * registeredusers, group ids from groupData, groupMember and groupOwner, and user id lookups
 * through externalids. Callers bind each ? in the order it appears. The last two strings stop
 * mid-condition and need a suffix before they can be prepared.
 */
package com.dorvavia.ejb.user;

/**
 * Shared SQL statements for user, session and group data.
 */
public interface UserSQL extends DBNamesUser
{
	/**
	 * Only the expiry time is returned, so the caller decides whether the session is still valid
	 * by comparing it.
	 */
	String SELECT_ISLOGGEDIN_SQL =
		"SELECT expiretime FROM sessioninfo WHERE loginname=? AND sessionkey=?";

	/**
	 * Sorted by expiry time, newest first, so the first row is the session that expires last.
	 */
	String SELECT_SESSIONKEYS_SQL =
		"SELECT sessionkey,expiretime FROM sessioninfo WHERE loginname=? ORDER BY expiretime DESC";

	String DELETE_ALL_SESSIONKEYS_SQL =
		"DELETE FROM sessioninfo WHERE loginname=?";

	String DELETE_SESSIONKEY_SQL =
		"DELETE FROM sessioninfo WHERE loginname=? AND sessionkey=?";

	String INSERT_SESSIONINFO_SQL =
		"INSERT INTO sessioninfo(loginname,sessionkey,expiretime) VALUES (?,?,?)";

	String SELECT_REGISTEREDUSER_SQL =
		"SELECT passwordhash,regtime,lastlogintime,numlogins,isldapuser,active FROM registeredusers WHERE loginname=?";

	/**
	 * numlogins and lastlogintime are not set here; UPDATE_REGISTEREDUSER_SQL writes them later.
	 */
	String INSERT_REGISTEREDUSER_SQL =
		"INSERT INTO registeredusers(loginname,passwordhash,regtime,active,isldapuser) VALUES (?,?,?,?,?)";

	String UPDATE_REGISTEREDUSER_SQL =
	    "UPDATE registeredusers SET numlogins=?,lastlogintime=? WHERE loginname=?";

	String UPDATE_PASSWORDHASH_SQL =
	    "UPDATE registeredusers SET passwordhash=? WHERE loginname=?";

	String UPDATE_ACTIVE_SQL =
		"UPDATE registeredusers SET active=? WHERE loginname=?";

	String DELETE_REGISTEREDUSER_SQL =
		"DELETE FROM registeredusers WHERE loginname=?";

	String SELECT_ALL_GROUP_IDS =
		"SELECT id FROM groupData ORDER BY id";

	String SELECT_GROUP_IDS_BY_NAME =
		"SELECT id FROM groupData WHERE name=? ORDER BY id";

	String SELECT_GROUP_IDS_BY_NAMEPATTERN =
		"SELECT id FROM groupData WHERE name LIKE ? ORDER BY id";

	String SELECT_GROUP_IDS_BY_MEMBER =
		"SELECT groupId FROM groupMember WHERE principalId=? ORDER BY groupId";

	String SELECT_GROUP_IDS_BY_OWNER =
		"SELECT groupId FROM groupOwner WHERE principalId=? ORDER BY groupId";

	/**
	 * The string ends at c.value with no operator, so a comparison such as an IN list of
	 * placeholders must be appended before the statement is prepared.
	 */
	String SELECT_USER_IDS_BY_LOGIN_NAMES =
        "SELECT " +
        "eid.externalid, c.value " +
        "FROM " + 
        "externalids eid " +
        "INNER JOIN " +
        "component c " + 
        " ON c.major = eid.major " +
        "AND c.minor = eid.minor " +
        "INNER JOIN attributeid aid " +
        "ON c.attributeid = aid.id " +
        "WHERE " + 
        "aid.attribgroup='user' AND " + 
        "aid.name='loginName' AND " +
        "c.value";
	
	/**
	 * This string is also left open: the caller appends the condition on minor and binds major
	 * first.
	 */
	String SELECT_USER_IDS_BY_MINORS =
	    "SELECT externalid FROM externalids WHERE " +
	    "major=? AND " +
	    "minor";
}
