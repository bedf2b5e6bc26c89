/*
 * Read-only, cached view of one LDAP group's members. load() fetches the group's attributes
 * through LdapUtil, turns each nested group DN into a GroupId through GroupBean, and wraps each
 * user DN as an LdapDN. Almost every query first calls doReload, which reloads only when the
 * configured interval or daily time has passed and the entry's modify timestamp shows a change.
 * UserId arguments are turned into an LdapDN through a SQL lookup of the login name followed by an
 * LdapUtil DN lookup, so user membership is decided by comparing DNs. add and remove always throw.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.SerializableIterator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class represents a tree of principal ids <tt>(PrincipalID)</tt>
 * which is a tree data structure.
 * Each node in this tree is a distinguished name pointer to
 * an ldap group entry or one of its members.
 *
 * We need modifyTimeStamp attribute from ldap group to
 * figure out if data is changed (cached).
 *
 */
public class LdapGroupPrincipalTree implements PrincipalTree {
    protected final static String CLASS = LdapGroupPrincipalTree.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * groupBean resolves nested group DNs to GroupIds, and its groupHome field is used to find
     * sub-group beans during recursive checks.
     */
    protected GroupBean groupBean;
    protected LdapUtil ldapUtil;
    protected DataSource dataSource;
    protected String groupDistinguishedName;

    protected HashSet userChildren;
    protected HashSet groupChildren;
    protected String groupName;
    /**
     * The time of the last reload decision, 0 until the first one. It is set by willReload when a
     * reload becomes due, not when load finishes.
     */
    protected long timeOfLastLdapLoad;
    /**
     * The LDAP modify timestamp seen by the last successful load. isLdapEntryModified compares
     * against it to decide whether a due reload is needed.
     */
    private long modifyTimestamp;

    public LdapGroupPrincipalTree(GroupBean groupBean,
                         LdapUtil ldapUtil,
                         DataSource dataSource,
                         String groupDistinguishedName) {
        this.groupBean = groupBean;
        this.ldapUtil = ldapUtil;
        this.dataSource = dataSource;
        this.groupDistinguishedName = groupDistinguishedName;

        userChildren = new HashSet();
        groupChildren = new HashSet();

        this.groupName = null;
    }

    /**
     * Load the group info and all group members from ldap.
     * Must be called before use.
     */
    public void load() throws Exception {
        // Called for its side effect: when a reload is due, it stamps timeOfLastLdapLoad so the
        // next doReload does not fire again at once. When nothing is due, it changes nothing and
        // the load still goes ahead.
        willReload();

        // The sets are cleared before the LDAP call. A missing group therefore leaves them empty,
        // and any other exception propagates with them already empty.
        userChildren.clear();
        groupChildren.clear();

        try {
            LdapUtil.LdapGroup ldapGroup =
                ldapUtil.getGroupAttributes(groupDistinguishedName);

            this.groupName = ldapGroup.getName();
            modifyTimestamp = ldapGroup.getModifyTimestamp();

            // The guard tests FINER but the message is logged at FINE, so it appears only when
            // FINER is enabled. The same pattern is used for the other debug messages here.
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINE, CLASS, "load",
                            "loading ldap group with dn: " +
                            groupDistinguishedName + " named " + groupName);
            }
            Iterator nestedGroups = ldapGroup.getNestedGroups().iterator();
            while (nestedGroups.hasNext()) {
                String groupDn = (String) nestedGroups.next();

                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINE, CLASS, "load",
                                "found member: " + groupDn);
                }

                // Nested groups that cannot be resolved to a GroupId are logged and left out of
                // groupChildren.
                try {
                    groupChildren.add(groupBean.distinguishedNameToGroupId(groupDn, true));
                } catch (FinderException e) {
                    logger.logp(Level.FINE, CLASS, "load",
                                "could not get principalId for group with dn '" +
                                groupDn + "'");
                }
            }

            Iterator users = ldapGroup.getUsers().iterator();
            while (users.hasNext()) {
                String userDn = (String) users.next();

                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINE, CLASS, "load",
                                "found member: " + userDn);
                }
                // Lowercasing follows the same setting that getLdapDNFromUserId applies, so DNs
                // from both paths compare equal.
                if (userDn != null && ldapUtil.downcaseDistinguishedNames()) {
                    userDn = userDn.toLowerCase();
                }
                userChildren.add(new LdapDN(userDn));
            }
        } catch (NameNotFoundException e) {
            // The group is missing in the ldap; it is kept as an
            // empty group here.
            logger.logp(Level.FINE, CLASS, "load",
                        "group with DN '" + groupDistinguishedName +
                        "' not found in LDAP, keeping as empty group");
        }
    }


    /**
     * Returns null until a load has found the group. This method does not trigger a reload.
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Cannot add to an ldap group
     * @throws Exception always
     */
    public boolean add(PrincipalId child) throws Exception {
        throw new Exception("LdapGroupPrincipalTree.add() not supported");
    }

    /**
     * Cannot remove from an ldap group
     * @throws Exception always
     */
    public boolean remove(PrincipalId child) throws Exception {
        throw new Exception("LdapGroupPrincipalTree.remove() not supported");
    }

    /**
     * A UserId is mapped to its LdapDN once, through a database query and an LdapUtil lookup, and
     * the mapped DN is what sub-groups are asked about. A UserId with no stored login name makes
     * the mapping throw EJBException instead of returning false.
     */
    public boolean containsRecursive(PrincipalId child) throws RemoteException {
        PrincipalId principalId = child;
        if (principalId instanceof UserId) {
            principalId = getLdapDNFromUserId((UserId) child);
        }

        if (containsDirect(principalId)) {
            return true;
        }

        Iterator iter = groupChildren.iterator();
        while (iter.hasNext()) {
            GroupId groupId = (GroupId) iter.next();
            try {
                GroupLocal group =
                    groupBean.groupHome.findByPrimaryKey(groupId);
                boolean isMember = group.isMember(principalId);
                if (!isMember) {
                    continue;
                }
                return true;
            } catch (FinderException e) {
                logger.logp(Level.WARNING, CLASS, "containsRecursive",
                            "contains non-existing group: " +
                            groupId.getPrincipalIdString());
            }
        }
        return false;
    }

    /**
     * Reloads if due before reading the sets. GroupIds are looked up in groupChildren; any other
     * value, including a mapped user DN, is looked up in userChildren.
     */
    public boolean containsDirect(PrincipalId child) throws RemoteException {
        Object o = child;
        doReload();

        if (o instanceof UserId) {
            o = getLdapDNFromUserId((UserId) o);
        }

        if (o instanceof GroupId && groupChildren.contains(o)) {
            return true;
        } else if (userChildren.contains(o)) {
            return true;
        }

        return false;
    }

    /**
     * Iterates over a new union set, so a later reload that clears the member sets does not
     * disturb an iterator already handed out.
     */
    public SerializableIterator iterator() {
        doReload();

        Set allChildren = new HashSet();

        allChildren.addAll(userChildren);
        allChildren.addAll(groupChildren);

        return new SerializableIterator(allChildren.iterator());
    }

    public SerializableIterator groupIterator() {
        doReload();
        return new SerializableIterator(groupChildren.iterator());
    }

    /**
     * Returns a fresh union set, so callers may change it freely. groupMembers and userMembers, by
     * contrast, return the live sets, which a later reload clears and refills in place.
     */
    public Set members() {
        doReload();

        Set allChildren = new HashSet();

        allChildren.addAll(userChildren);
        allChildren.addAll(groupChildren);

        return allChildren;
    }

    public Set groupMembers() {
        doReload();
        return groupChildren;
    }

    public Set userMembers() {
        doReload();
        return userChildren;
    }

    /**
     * Counts users plus nested groups after any due reload. For example, 3 user DNs and 1 nested
     * group gives 4.
     */
    public int size() {
        doReload();

        return userChildren.size() + groupChildren.size();
    }

    public int nonGroupSize() {
        doReload();
        return userChildren.size();
    }

    /**
     * doReload() decides if group should be reloaded
     * depending on the configured ldap reload interval or
     * reload time of day. It also checks
     * that data has been modified.
     */
    protected void doReload() {
        // willReload stamps the time even when the entry turns out to be unchanged, so the next
        // check waits a full period. Example: with an interval of 600000 and the last stamp at
        // 1000000, nothing happens at 1500000; at 1600000 the reload is due, the time is stamped,
        // and load runs only if LDAP reports a change. Any failure here, including the
        // modification check, surfaces as EJBException.
        if (willReload()) {
            try {
                if (isLdapEntryModified()){
                    this.load();
                }
            } catch (Exception e) {
                throw new EJBException("Error while reloading group data " +
                                       "from ldap", e);
            }
        }
    }


    protected boolean willReload() {
        if (shouldReload()) {
            timeOfLastLdapLoad = getCurrentTime();
            return true;
        }
        return false;
    }

    /**
     * A next reload time of -1 means a reload is never due. Otherwise a reload is due once the
     * current time reaches that value.
     */
    protected boolean shouldReload() {
        boolean doLoad = false;
        long now = getCurrentTime();
        long nextReloadTime = getNextReloadTime();

        if (nextReloadTime != -1
                && nextReloadTime <= now ) {
            doLoad=true;
        }
        return doLoad;
    }

    protected boolean isLdapEntryModified() throws NamingException{
       return ldapUtil.isLdapEntryModified(groupDistinguishedName,modifyTimestamp);
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Three cases, checked in order. A configured time of day wins over the interval. Example:
     * with 03:00 configured and the last stamp at 14:00 on day D, the result is 03:00 on D+1, and
     * a stamp made at 02:00 on D also gives 03:00 on D+1. Otherwise a positive interval is added
     * to the last stamp, in the milliseconds of currentTimeMillis. With neither set, the result is
     * 0 only before the first stamp, so the group loads once and then returns -1 ever after.
     */
    long getNextReloadTime(){
        long nextReloadTime = -1;
        long reloadInterval = ldapUtil.getLdapReloadInterval();
        Calendar timeOfDay = ldapUtil.getLdapReloadTimeOfDay();

        if (timeOfDay != null) {
            // reload based on time of day and last reload day
            Calendar earliestTimeForReloadToday = (Calendar) timeOfDay.clone();
            earliestTimeForReloadToday.setTimeInMillis(timeOfLastLdapLoad);
            earliestTimeForReloadToday.add(Calendar.DATE, 1);

            setTimeOfDay(timeOfDay, earliestTimeForReloadToday);
            nextReloadTime = earliestTimeForReloadToday.getTimeInMillis();
        } else if (reloadInterval > 0) {
            // reload only after last reload time + reload interval
            nextReloadTime = timeOfLastLdapLoad + reloadInterval;
        } else if (timeOfLastLdapLoad == 0) {
            // initial load
            nextReloadTime = 0;
        }
        return nextReloadTime;
    }

    /**
     * Copies hour, minute, second and millisecond into the target and keeps its date.
     */
    private void setTimeOfDay(Calendar timeOfDay, Calendar calendarToSet) {
        calendarToSet.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
        calendarToSet.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
        calendarToSet.set(Calendar.SECOND, timeOfDay.get(Calendar.SECOND));
        calendarToSet.set(Calendar.MILLISECOND, timeOfDay.get(Calendar.MILLISECOND));
    }

    /**
     * Reads the login names stored for the user's external id and uses the first row, which is the
     * highest version given the ORDER BY. It then asks LdapUtil for that login's DN and lowercases
     * it under the same setting as load. Each call opens a database connection. A missing row or a
     * naming failure becomes EJBException, and SQL errors are converted through
     * SqlExceptionHandler.
     */
    protected LdapDN getLdapDNFromUserId(UserId userId) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINE, CLASS, "getLdapDNFromUserId",
                            "trying to map: " +
                            userId.getPrincipalIdString());
            }
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(LOGINNAME_FROM_USERID_SQL);
            statement.setString(1, userId.getPrincipalIdString());
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                String loginName = resultSet.getString(1);
                String userDN = ldapUtil.getDistinguishedNameForUser(loginName);
                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINE, CLASS, "getLdapDNFromUserId",
                                "mapped " + loginName +
                                " (" + userId.getPrincipalIdString() +
                                ") to DN: " + userDN);
                }
                if (userDN != null && ldapUtil.downcaseDistinguishedNames()) {
                    userDN = userDN.toLowerCase();
                }
                return new LdapDN(userDN);
            } else {
                throw new EJBException("Couldn't find DN for user: " + userId);
            }
        } catch (NamingException e) {
            throw new EJBException(e);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        } finally {
            JDBCUtil.close(connection, statement, resultSet);
        }
    }

    /**
     * Looks up the login names stored for an external user id,
     * latest version first.
     */
    final static String LOGINNAME_FROM_USERID_SQL =
        "SELECT c.value " +
        "FROM externalids eid, component c, attributeid aid " +
        "WHERE aid.attribgroup='user' " +
        "AND aid.name='loginName' " +
        "AND eid.externalid =? " +
        "AND c.major = eid.major " +
        "AND c.minor = eid.minor " +
        "AND c.attributeid = aid.id " +
        "ORDER BY c.version DESC";
}
