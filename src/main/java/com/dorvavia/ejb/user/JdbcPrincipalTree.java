/*
 * Keeps an in-memory copy of the principal ids stored against one numeric group or ACL id, in a
 * table whose name and two column names come from the constructor. load() fills the copy with one
 * SELECT, and every query method reads only the copy, so load must run first. add and remove write
 * one row and then update the copy; when the copy shows the change would do nothing, they return
 * false without running any SQL. Members that are GroupIds also go into a second set, which
 * containsRecursive uses to query each sub-group bean through the group home.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.PrincipalIdFactory;
import com.dorvavia.util.SerializableIterator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;
import javax.sql.DataSource;

/**
 * This class represents a tree of principal ids <tt>(PrincipalID)</tt>
 * stored in a database table.
 * Each node in this tree is either a {@link GroupId GroupId}
 * or a UserId.
 */
public class JdbcPrincipalTree implements PrincipalTree{

    protected final static String CLASS = JdbcPrincipalTree.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public static final int METHOD_IS_MEMBER = 0;
    public static final int METHOD_IS_OWNER = 1;

    protected GroupLocalHome groupHome;
    protected DataSource dataSource;

    protected String tableName;
    protected String groupOrAclIdColumnName;
    protected String principalIdColumnName;

    /**
     * The key value bound as the first parameter of every SELECT, INSERT and DELETE this class
     * runs.
     */
    protected int groupOrAclIdInt;

    /**
     * allChildren holds every parsed id. groupChildren is the subset that are GroupId. load, add
     * and remove update both sets together, which keeps groupChildren inside allChildren.
     */
    protected HashSet allChildren;
    protected HashSet groupChildren;

    public JdbcPrincipalTree(GroupLocalHome groupHome,
                         DataSource dataSource,
                         String tableName,
                         String groupOrAclIdColumnName,
                         String principalIdColumnName,
                         int groupOrAclIdInt) {
        this.groupHome = groupHome;
        this.dataSource = dataSource;
        this.tableName = tableName;
        this.groupOrAclIdColumnName = groupOrAclIdColumnName;
        this.principalIdColumnName = principalIdColumnName;
        this.groupOrAclIdInt = groupOrAclIdInt;

        allChildren = new HashSet();
        groupChildren = new HashSet();
    }

    /**
     * Load all group members from database. Must be called before use.
     */
    public void load() throws SQLException {
        // Clearing first makes load repeatable: a second call rebuilds the copy from the table
        // instead of merging into it.
        allChildren.clear();
        groupChildren.clear();

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = dataSource.getConnection();
            // The table and column names are concatenated into the SQL text and only the id value
            // is bound, so the names passed to the constructor must be valid identifiers.
            statement = connection.prepareStatement("SELECT " +
                                                    principalIdColumnName +
                                                    " FROM " +
                                                    tableName +
                                                    " WHERE " +
                                                    groupOrAclIdColumnName +
                                                    "= ?");
            statement.setInt(1, groupOrAclIdInt);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String principalIdString =
                    resultSet.getString(principalIdColumnName);

                principalIdString = JDBCUtil.trimTrailingSpaces(principalIdString);

                PrincipalId principalId = null;
                try {
                    principalId =
                        PrincipalIdFactory.createPrincipalId(principalIdString);
                } catch (IllegalArgumentException e) {
                    // invalid ids are logged and skipped
                    logger.logp(Level.WARNING, CLASS, "load",
                                "skipping invalid principal id: '" + principalIdString + "' for id " +
                                groupOrAclIdInt + " in table " + tableName);
                }

                // A null id means parsing failed and was logged. Such rows enter neither set, so
                // size() counts only parsable ids.
                if (principalId != null) {
                    allChildren.add(principalId);

                    if (principalId instanceof GroupId) {
                        groupChildren.add(principalId);
                    }
                }
            }
        } finally {
            JDBCUtil.close(connection, statement, resultSet);
        }
    }

    /**
     * Adds <tt>child</tt> to this group and writes the changes to the
     * database.
     */
    public boolean add(PrincipalId child) throws SQLException {
        // Duplicate check against the in-memory copy only. It returns false with no database
        // access, which relies on load having filled the copy.
        if (allChildren.contains(child)) {
            return false;
        }

        Connection connection = null;
        PreparedStatement statement = null;

        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement("INSERT INTO " +
                                                    tableName + " (" +
                                                    groupOrAclIdColumnName +
                                                    "," +
                                                    principalIdColumnName +
                                                    ") VALUES (?, ?)");
            statement.setInt(1, groupOrAclIdInt);
            statement.setString(2, child.getPrincipalIdString());
            statement.executeUpdate();
            // The sets change only after executeUpdate returns. If the insert throws SQLException,
            // the copy stays as it was.
            allChildren.add(child);
            if (child instanceof GroupId) {
                groupChildren.add(child);
            }

            return true;
        } finally {
            JDBCUtil.close(connection, statement);
        }
    }

    /**
     * Removes <tt>child</tt> from this group and writes the changes to the
     * database.
     */
    public boolean remove(PrincipalId child) throws SQLException {
        // An id that is not in the copy returns false without issuing a DELETE.
        if (!allChildren.contains(child)) {
            return false;
        }

        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement("DELETE FROM " +
                                                    tableName +
                                                    " WHERE " +
                                                    groupOrAclIdColumnName +
                                                    "= ? AND " +
                                                    principalIdColumnName +
                                                    "= ?");
            statement.setInt(1, groupOrAclIdInt);
            statement.setString(2, child.getPrincipalIdString());
            statement.executeUpdate();
            // As in add, the copy is updated only after the DELETE succeeds, and GroupIds are also
            // removed from the group subset.
            allChildren.remove(child);
            if (child instanceof GroupId) {
                groupChildren.remove(child);
            }

            return true;
        } finally {
            JDBCUtil.close(connection, statement);
        }
    }

    /**
     * Checks direct members first, then asks each sub-group bean through isMember and returns true
     * on the first hit. Example: with members {u1, g2} where g2 holds u3, a search for u3 misses
     * allChildren, finds g2, and returns true. Nesting deeper than one level depends on each
     * group's own isMember.
     */
    public boolean containsRecursive(PrincipalId child) throws RemoteException {
        if (allChildren.contains(child)) {
            return true;
        }

        Iterator iter = groupChildren.iterator();
        while (iter.hasNext()) {
            GroupId groupId = (GroupId) iter.next();
            try {
                GroupLocal group =
                    groupHome.findByPrimaryKey(groupId);
                boolean isMember = group.isMember(child);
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

    public boolean containsDirect(PrincipalId child) throws RemoteException {
        return allChildren.contains(child);
    }

    /**
     * Wraps an iterator over the live set, so elements reflect the copy as it stands while
     * iterating.
     */
    public SerializableIterator iterator() {
        return new SerializableIterator(allChildren.iterator());
    }

    public SerializableIterator groupIterator() {
        return new SerializableIterator(groupChildren.iterator());
    }

    /**
     * Returns the internal set itself. Changing it alters this tree's copy without touching the
     * database; members() behaves the same way.
     */
    public Set groupMembers() {
        return groupChildren;
    }

    /**
     * Builds a new set on each call, so callers may change the result without affecting the tree.
     */
    public Set userMembers() {
        // Generate set of user children from allChildren - groupChildren.
        Set userChildren = new HashSet();

        PrincipalId id;
        Iterator all = allChildren.iterator();
		while (all.hasNext()) {
			id = (PrincipalId) all.next();
			if (!groupChildren.contains(id)) {
				userChildren.add(id);
			}
		}
        return userChildren;
    }

    public Set members()
    {
        return allChildren;
    }

    public int size() {
        return allChildren.size();
    }

    /**
     * Because groupChildren always lies inside allChildren, the difference is the number of
     * non-group members. For example, 5 members of which 2 are groups gives 3.
     */
    public int nonGroupSize() {
        return allChildren.size() - groupChildren.size();
    }
}
