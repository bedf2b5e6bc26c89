package com.dorvavia.ejb.cm;

import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.common.lang.ExceptionUtil;
import com.dorvavia.ejb.sql.DBNamesCM;
import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Performs maintance on the <code>attributeid</code>
 * and <code>tagid</code> tables. This class uses a static Map to hold instances for each table
 * so one can access an attribute name by its id (and vice versa) efficiently.
 */
public class AttributeIdUtil implements DBNamesCM
{
    protected static final String CLASS = AttributeIdUtil.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Keyed by table name, "attributeid" or "tagid". Read and written only inside the synchronized
     * static getters, and each instance lives for the life of the class.
     */
    private static HashMap attributeIdUtilInstances = new HashMap();

    private String tableAttributeId;
    private IdCounter.COUNTER_TYPE_IDS counterType;
    private boolean tableHasGroupColumn;
    private SimpleCache idCache;
    private SimpleCache nameCache;
        
    /**
     * Must run while the class lock is held; it is called only from the synchronized getters.
     */
    private static AttributeIdUtil createAndCacheInstance(String tableAttributeId, IdCounter.COUNTER_TYPE_IDS counterType, int attribGroupMaxLength, int attribNameMaxLength) {
        AttributeIdUtil instance = new AttributeIdUtil(tableAttributeId, counterType, attribGroupMaxLength, attribNameMaxLength);
        attributeIdUtilInstances.put(tableAttributeId, instance);
        return instance;
    }

    private static synchronized AttributeIdUtil getOrCreateAttributeIdInstance(Connection conn) throws SQLException {
        AttributeIdUtil instance = (AttributeIdUtil) attributeIdUtilInstances.get("attributeid");
        if (instance != null) {
            return instance;
        }

        // Column sizes are read from database metadata once, on first use. A later schema change
        // is not seen by the cached instance.
        return createAndCacheInstance("attributeid", IdCounter.COUNTER_TYPE_IDS.COUNTER_ATTRIBUTEID,
                JDBCUtil.getColumnSize(conn, null, "attributeid", "attribgroup"),
                JDBCUtil.getColumnSize(conn, null, "attributeid", "name"));
    }

    private static synchronized AttributeIdUtil getOrCreateTagIdInstance(Connection conn) throws SQLException {
        AttributeIdUtil instance = (AttributeIdUtil) attributeIdUtilInstances.get("tagid");
        if (instance != null) {
            return instance;
        }

        // A group length of 0 is what marks tagid as having no attribgroup column; the constructor
        // derives tableHasGroupColumn from it.
        return createAndCacheInstance("tagid",
                IdCounter.COUNTER_TYPE_IDS.COUNTER_TAGID, 0,
                JDBCUtil.getColumnSize(conn, null, "tagid", "name"));
    }

    /**
     * Gets the AttributeIdUtil instance by obtaining a connection from <code>dataSource</code>.
     *
     * @param dataSource a datasource
     * @return the attributeid instance
     */
    public static AttributeIdUtil getAttributeIdInstance(DataSource dataSource)
            throws SQLException {
        // The connection is used only to build or fetch the instance and is then closed; the
        // instance does not keep it.
        Connection conn = dataSource.getConnection();
        try {
            return getAttributeIdInstance(conn);
        } finally {
            JDBCUtil.close(conn);
        }
    }

    /**
     * Gets the AttributeIdUtil instance corresponding to the tagid table by obtaining a connection from <code>dataSource</code>.
     *
     * @param dataSource a datasource
     * @return the tagid instance
     */
    public static AttributeIdUtil getTagIdInstance(DataSource dataSource)
            throws SQLException {
        Connection conn = dataSource.getConnection();
        try {
            return getTagIdInstance(conn);
        } finally {
            JDBCUtil.close(conn);
        }
    }

    /**
     * Gets the AttributeIdUtil instance corresponding to the attributeid table.
     *
     * @param conn a connection
     * @return the attributeid instance
     */
    public static AttributeIdUtil getAttributeIdInstance(Connection conn) throws SQLException {
        return getOrCreateAttributeIdInstance(conn);
    }
    
    private static AttributeIdUtil getTagIdInstance(Connection conn) throws SQLException {
        return getOrCreateTagIdInstance(conn);
    }

    private AttributeIdUtil(String tableAttributeId, IdCounter.COUNTER_TYPE_IDS counterType, int attribGroupMaxLength, int attribNameMaxLength) {
        this.tableAttributeId = tableAttributeId;
        this.counterType = counterType;
        this.attribGroupMaxLength = attribGroupMaxLength;
        this.attribNameMaxLength = attribNameMaxLength;
        // Only a positive group length enables group handling in keys, SQL and inserts.
        tableHasGroupColumn = attribGroupMaxLength > 0;

        idCache = new SimpleCache(9973);
        nameCache = new SimpleCache(255);
    }

    protected final int attribGroupMaxLength;
    protected final int attribNameMaxLength;

    public int getNameColumnSize() {
        return attribNameMaxLength;
    }

    public int getGroupNameColumnSize() {
        return attribGroupMaxLength;
    }

    /**
     * Gets the id of an attribute name.
     * The id is read from the database and stored in a cache.
     * If the name is not present in tableAttributeId
     *   when tableHasGroupColumn = true , a new row is created in tableAttributeId
     *   when tableHasGroupColumn = false, a new row is created in tableAttributeId
     *
     * @param name the name of the attribute.
     * @return new or existing attribute id.
     * @throws SQLException
     */
    public int getId(Connection conn, String name) throws SQLException, AttributeIdSynchronizationException {
        // closeConn is true here, so the caller's connection is closed after the call, even on a
        // cache hit.
        return getId(conn, name, true);
    }

    /**
     * Gets the id of an attribute name within a group.
     * The id is read from the database and stored in a cache.
     * If the name is not present in tableAttributeId, a new row is created in tableAttributeId.
     * The group is ignored when tableHasGroupColumn = false.
     *
     * @param attribGroup the group of the attribute.
     * @param name the name of the attribute.
     * @return new or existing attribute id.
     * @throws SQLException
     */
    public int getId(Connection conn, String attribGroup, String name) throws SQLException, AttributeIdSynchronizationException {
        return getId(conn, attribGroup, name, true);
    }

    /**
     * Gets the id of an attribute name.
     *
     * @see #getId(java.sql.Connection, String)
     */
    public int getId(Connection conn, String name, boolean closeConn)  throws SQLException, AttributeIdSynchronizationException {
        return getId(conn, null, name, closeConn);
    }

    /**
     * Gets the id of an attribute name within a group.
     *
     * @see #getId(java.sql.Connection, String, String)
     */
    public int getId(Connection conn, String attribGroup, String name, boolean closeConn)  throws SQLException, AttributeIdSynchronizationException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getId", new Object[] {attribGroup, name});
        }
        Integer idInteger = null;
        try {
            // the group is only part of the cache key when the table has a group column
            Object cacheKey;

            // With a group column, the same name in two groups gives two cache keys. Without one,
            // the group is ignored entirely.
            if (tableHasGroupColumn) {
                cacheKey = new GroupNameDataDiff.GroupNameKey(attribGroup, name);
            } else {
                cacheKey = name;
            }

            // check in cache
            idInteger = (Integer) idCache.get(cacheKey);
            // A cache hit returns before any length check or database access. The finally block
            // still runs, closing conn if requested.
            if (idInteger != null) {
                return idInteger.intValue();
            }

            // Lengths are checked on the encoded form, since that is what gets stored. A name that
            // fits before encoding can still be rejected.
            String encodedName = JDBCUtil.encodeString(name);

            if (encodedName.length() > attribNameMaxLength)
                throw new IllegalArgumentException("name too long: " + name);

            String encodedGroupName = null;
            if (tableHasGroupColumn) {
                encodedGroupName = JDBCUtil.encodeString(attribGroup);
                if (encodedGroupName.length() > attribGroupMaxLength)
                    throw new IllegalArgumentException(
                            "attribGroup too long: " + attribGroup);
            }

            // not in cache, check in database
            int id = searchId(conn, encodedGroupName, encodedName);
            // -1 from searchId means no row matched; stored ids are taken to be non-negative.
            if (id < 0) {
                // not in database, add
                id = getNewId(conn, encodedGroupName, encodedName);
                if (logger.isLoggable(Level.FINE)) {
                    StringBuffer buf = new StringBuffer("Created new id=");
                    buf.append(id);
                    buf.append(" in table ");
                    buf.append(tableAttributeId);
                    buf.append(" for ");
                    if (tableHasGroupColumn) {
                        buf.append("group=");
                        buf.append(attribGroup);
                        buf.append(", ");
                    }
                    buf.append("name=");
                    buf.append(name);
                    logger.logp(Level.FINE, CLASS, "getId", new String(buf));
                }
            }

            idInteger = new Integer(id);

            // Can throw AttributeIdSynchronizationException if this id is already cached under a
            // different key.
            addAttributeToCacheAndEnsureCacheIsConsistent(idInteger, cacheKey);

            return id;
        } finally {
            // Runs on success and on every exception, so a closeConn caller never gets its
            // connection back open.
            if (closeConn)
                JDBCUtil.close(conn);
            logger.exiting(CLASS, "getId", idInteger);
        }
    }

    /**
     * Synchronized so that checking for an existing key and putting the new one happen as one step
     * per instance. On a conflict the whole id cache is cleared, forcing reloads from the
     * database, and the caller is asked to retry.
     */
    synchronized private void addAttributeToCacheAndEnsureCacheIsConsistent(
            Integer idInteger, Object cacheKey) throws AttributeIdSynchronizationException {
        // Protect cache from any inconsistent results by synchronizing it.
        // If the id is already cached under another key, the cache is cleared.

        Object oldKeyWithSameId = idCache.getKey(idInteger);
        if ((oldKeyWithSameId != null && !oldKeyWithSameId.equals(cacheKey)))
        {
            idCache.clear();

            throw new AttributeIdSynchronizationException(
                "Attribute ID cache error, please retry transaction" +
                "(id=" + idInteger + ", old key=" + oldKeyWithSameId +
                ", new key=" + cacheKey +
                ")");
        }
        else
        {

            idCache.put(cacheKey, idInteger);
        }
    }

    /**
     * Gets the name of an attribute by extracting its id from the cache or database.
     * The name is read from the database and stored in a cache.
     *
     * @param id the id of the attribute name.
     * @return the name
     * @throws SQLException
     */
    public String getName(Connection conn, int id, boolean closeConn) throws SQLException {
        // Returns null when no row has this id. Null is not cached, so a missing id hits the
        // database on every call.
        return getName( conn, id, nameCache, "name", closeConn);
    }

    /**
     * Gets the name of an attribute by extracting its id from the cache or database.
     * Specify the cache and columnName to use
     * The name is read from the database and stored in the cache.
     *
     * @param id the id of the attribute name.
     * @return the name
     * @throws SQLException
     */
    private String getName(Connection conn, int id, SimpleCache cache, String colName, boolean closeConn) throws SQLException {
        try {
            // check in cache
            Integer cacheKey = new Integer(id);
            String attribName = (String) cache.get(cacheKey);
            if (attribName != null) {
                // found
                return attribName;
            }

            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                // not found in cache, search database
                String sql = "SELECT " + colName + " FROM " + tableAttributeId +
                " WHERE " + "id" + "=?";

                logger.logp(Level.FINE, CLASS, "getName", sql);

                ps = conn.prepareStatement(sql);

                ps.setInt(1, id);

                rs = ps.executeQuery();

                if (rs.next()) {
                    // found
                    attribName = JDBCUtil.decodeString(rs.getString(1));
                    // A NULL column is cached and returned as "". This pairs with searchId
                    // treating an empty name as also matching NULL.
                    if (attribName == null) {
                        attribName = "";
                    }
                    nameCache.put(cacheKey, attribName);
                }
            } finally {
                JDBCUtil.close(ps, rs);
            }
            return attribName;
        } finally {
            if (closeConn) {
                JDBCUtil.close(conn);
            }
        }
    }

    /**
     * Gets the attribute id by searching the tableAttributeId on group (if the table has
     * a group column) and name. An empty group or name also matches NULL.
     *
     * @param attribGroup the group of the attribute
     * @param name the name of the parameter in the respective group
     * @return the id matching the conditional or -1 if the condition is not satisfied.
     * @throws SQLException
     */
    private int searchId(Connection conn, String attribGroup, String name)
            throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // search in database
            StringBuffer sql = new StringBuffer();

            //select id from attributegroup where attribgroup=? and name=?
            sql.append("SELECT ").append("id").append(" FROM ");
            sql.append(tableAttributeId).append(" WHERE ");
            // attribGroup
            if (tableHasGroupColumn) {
                // an empty attribGroup may be stored as null
                boolean isGroupEmpty = attribGroup.length() == 0;
                // For an empty value the condition widens to also match NULL. For example, with
                // group "" and name "a" the SQL is "(attribgroup=? OR attribgroup IS NULL) AND
                // name=?".
                if (isGroupEmpty) {
                    sql.append("(");
                }
                sql.append("attribgroup" + "=?");
                if (isGroupEmpty) {
                    sql.append(" OR ").append("attribgroup").append(" IS NULL)");
                }
                sql.append(" AND ");
            }
            //name
            // an empty name may be stored as null
            boolean isNameEmpty = name.length() == 0;
            if (isNameEmpty) {
                sql.append("(");
            }
            sql.append("name").append("=?");
            if (isNameEmpty) {
                sql.append(" or ").append("name").append(" IS NULL)");
            }

            logger.logp(Level.FINE, CLASS, "searchId", sql.toString());

            ps = conn.prepareStatement(sql.toString());

            // Parameter indexes must follow the order in which the placeholders were appended
            // above.
            if (tableHasGroupColumn) {
                ps.setString(1, attribGroup);
                ps.setString(2, name);
            } else {
                ps.setString(1, name);
            }

            rs = ps.executeQuery();

            // parse resultset
            if (!rs.next()) {
                // not found
                return -1;
            }
            // found, return id
            return rs.getInt(1);
        } finally {
            JDBCUtil.close(ps, rs);
        }
    }

    /**
     * Creates a new id for the specified attribute name in the tableAttributeId.
     *
     * @param attribGroup the group of the attribute
     * @param name the name of the parameter in the respective group
     * @return the newly created id.
     * @throws SQLException
     */
    private int getNewId(Connection conn, String attribGroup, String name)
            throws SQLException, AttributeIdSynchronizationException {
        // get a new number from the counter
        IdCounter counter = new IdCounter(counterType, conn);

        // load and lock connter
        counter.lockAndLoad();

        // search again to avoid duplicates
        int id = searchId(conn, attribGroup, name);
        // Searching again after the counter is locked picks up a row that another transaction
        // inserted since the first search. In that case no counter number is used.
        if (id >= 0) {
            // found, return id
            return id;
        }

        // get the newly reserved number
        int newId = (int)counter.increment();

        // and store it
        counter.store();

        // create in db
        PreparedStatement ps = null;

        // The insert names no columns, so it depends on the table's column order: id, then
        // attribgroup if present, then name. For example, attributeid gets "VALUES (?,?,?)" and
        // tagid gets "VALUES (?,?)".
        try {
            //INSERT INTO attributeid VALUES(?,?,?)
            String sql = "INSERT INTO " + tableAttributeId +
                    " VALUES (?," + (tableHasGroupColumn ? "?," : "") + "?)";

            logger.logp(Level.FINE, CLASS, "getNewId", sql);

            ps = conn.prepareStatement(sql);

            ps.setInt(1, newId);
            if (tableHasGroupColumn) {
                ps.setString(2, attribGroup);
                ps.setString(3, name);
            } else {
                ps.setString(2, name);
            }

            try {
                // The counter was already stored above, so a failed insert still consumes the
                // number. Any failure, a duplicate key included, becomes
                // AttributeIdSynchronizationException with the stack trace in its message.
                ps.executeUpdate();
            } catch (SQLException e) {
                // report the failed insert so the caller can roll back and retry
                throw new AttributeIdSynchronizationException (
                          "SQLException when updating, group: '" + attribGroup
                          + "', name: '"
                          + name + "', id: '" + newId + "'." +
                          " Root cause: " + ExceptionUtil.getStackTrace(e));
            }
        } finally {
            JDBCUtil.close(ps);
        }

        return newId;
    }

}
