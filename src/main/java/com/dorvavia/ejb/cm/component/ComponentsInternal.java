/*
 * Keeps one content version's components in the inherited in-memory group map, reads them from the
 * database lazily on first access, and records every real change in a DynamicComponentsDiff. init
 * must run first: it sets the data source, the attribute-id lookup and the batch mode.
 * setContentId and load throw away the cached data and any pending changes. store turns the diff
 * into deletes, then updates, then inserts on one connection, resolving each group/name pair to an
 * attribute id. newVersion reads another version's rows as pending inserts, so the next store
 * writes them under the new id.
 */
package com.dorvavia.ejb.cm.component;

import com.dorvavia.cm.GroupNameDataDiff.GroupNameKey;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.cm.AttributeIdSynchronizationException;
import com.dorvavia.ejb.cm.AttributeIdUtil;
import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class ComponentsInternal extends ComponentsBase implements ComponentsSQL {
    /**
     * Length limit for the short, upper-cased copy of a value built by getEncodedShortValue. For
     * example, a 200-character value keeps only its first 128 characters there, while the long
     * encoded form keeps the whole value.
     */
    public static final int VALUE_MAXLEN = 128;

    private static final String CLASS = ComponentsInternal.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Pending row change that carries only the attribute id. toString reads major, minor and
     * version from the enclosing instance when it is called. equals is not overridden, so the
     * HashSets in store hold every entry added, compared by identity.
     */
    private class DeleteBatchEntry {
        final int attributeId;

        public DeleteBatchEntry(int attributeId) {
            this.attributeId = attributeId;
        }

        /**
         * Text used in FINEST logs and error messages; it lists the four values that the delete
         * statement binds, in binding order.
         */
        public String toString() {
            StringBuffer strbuf = new StringBuffer("DELETE ");
            strbuf.append(major);
            strbuf.append(", ");
            strbuf.append(minor);
            strbuf.append(", ");
            strbuf.append(version);
            strbuf.append(", ");
            strbuf.append(attributeId);
            return strbuf.toString();
        }
    }

    /**
     * Adds the two encoded forms of the value that the update binds; toString lists them first,
     * matching the parameter order of the update statement.
     */
    private class UpdateBatchEntry extends DeleteBatchEntry {
        final String encodedShortValue;

        final String encodedLongValue;

        public UpdateBatchEntry(int attributeId, String encodedShortValue,
                                String encodedLongValue) {
            super(attributeId);
            this.encodedShortValue = encodedShortValue;
            this.encodedLongValue = encodedLongValue;
        }

        public String toString() {
            StringBuffer strbuf = new StringBuffer("UPDATE '");
            strbuf.append(encodedShortValue);
            strbuf.append("', '");
            strbuf.append(encodedLongValue);
            strbuf.append("', ");
            strbuf.append(major);
            strbuf.append(", ");
            strbuf.append(minor);
            strbuf.append(", ");
            strbuf.append(version);
            strbuf.append(", ");
            strbuf.append(attributeId);
            return strbuf.toString();
        }
    }

    /**
     * Holds the same data as an update; only toString differs, putting the id parts and attribute
     * id before the values, as the insert statement binds them.
     */
    private class InsertBatchEntry extends UpdateBatchEntry {
        public InsertBatchEntry(int attributeId, String encodedShortValue,
                                String encodedLongValue) {
            super(attributeId, encodedShortValue, encodedLongValue);
        }

        public String toString() {
            StringBuffer strbuf = new StringBuffer("INSERT ");
            strbuf.append(major);
            strbuf.append(", ");
            strbuf.append(minor);
            strbuf.append(", ");
            strbuf.append(version);
            strbuf.append(", ");
            strbuf.append(attributeId);
            strbuf.append(", '");
            strbuf.append(encodedShortValue);
            strbuf.append("', '");
            strbuf.append(encodedLongValue);
            strbuf.append("'");
            return strbuf.toString();
        }
    }

    /**
     * Turns group/name pairs into numeric attribute ids; init gets it for the data source.
     */
    protected AttributeIdUtil attributeIdUtil;

    /**
     * AttributeId cache that stores attributeIds of specific versions before they are actually
     * written to the database. This cache should be cleared every time changes are flushed to
     * the database.
     */
    private Map localAttributeIdCache;

    /**
     * Every load, clear and store takes a fresh connection from here; set only by init, which must
     * run before any of them.
     */
    protected DataSource dataSource;

    /**
     * Components are loaded lazily. This flag specifies whether the components have been loaded
     * or not.
     */
    protected boolean isLoaded;

    /**
     * Read from configuration in init. When true, store queues each row with addBatch and runs
     * each phase as one batch; otherwise each row executes at once.
     */
    protected boolean useBatches;

    /**
     * Changes made since the last load, reset or store. store writes them and then clears the
     * diff; reset discards them unwritten.
     */
    protected DynamicComponentsDiff diff = new DynamicComponentsDiff();

    /**
     * Rejects a null data source with IllegalArgumentException before any field is set, so a
     * failed call leaves the object unchanged.
     */
    public void init(DataSource dataSource) throws SQLException {
        logger.entering(CLASS, "init");
        try {
            if (dataSource == null) {
                throw new IllegalArgumentException("null data source");
            }
            this.dataSource = dataSource;
            this.attributeIdUtil = AttributeIdUtil
                    .getAttributeIdInstance(dataSource);
            this.useBatches =
                    Configuration
                            .getBoolean(
                                    Configuration.NAME____WRITE_COMPONENTS_IN_BATCH,
                                    Configuration.DEFAULT_WRITE_COMPONENTS_IN_BATCH);
        } finally {
            logger.exiting(CLASS, "init");
        }
    }

    /**
     * After the id changes, the cached groups and pending changes would belong to the wrong
     * version, so reset drops them and the next access reloads for the new id.
     */
    public void setContentId(VersionedContentId value) {
        super.setContentId(value);
        reset();
    }

    /**
     * Switches to newContentId, then reads the rows of copyFromContentId. The copy path goes
     * through this class's setValue, so each copied component becomes a pending insert under the
     * new id, written at the next store. With moveFromOld the source version's rows are deleted in
     * the database right away, not at store; copyFromContentId must then be non-null, since it is
     * dereferenced. A null copyFromContentId simply loads the new id's own rows.
     */
    public void newVersion(VersionedContentId newContentId,
                           VersionedContentId copyFromContentId, boolean moveFromOld) throws SQLException {
        String methodName = "newVersion";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[]{newContentId,
                    copyFromContentId});
        }
        try {
            // Must come first: reset inside setContentId clears isLoaded, otherwise
            // initComponentGroups below would return without reading anything.
            setContentId(newContentId);
            initComponentGroups(copyFromContentId);
            if (moveFromOld) {
                clearAllGroupsInDB(
                        copyFromContentId.getMajor(),
                        copyFromContentId.getMinor(),
                        copyFromContentId.getVersion());
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Records a change only when the value really differs. For example, old null and new "b" is
     * recorded as addDiff(g, n, "b", false), an insert; old "a" and new null is a delete of an
     * existing row; old "a" and new "a" leaves the diff and the cache untouched. getValue triggers
     * the lazy load first, so oldValue reflects what is stored.
     */
    public void setValue(String groupName, String name, String value)
            throws SQLException {
        String methodName = "setValue";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName,
                            new Object[]{groupName, name, value});
        }
        try {
            if (groupName == null) {
                throw new IllegalArgumentException("null groupName");
            }
            if (name == null) {
                throw new IllegalArgumentException("null name");
            }
            String oldValue = getValue(groupName, name);
            if ((oldValue == null && value != null)
                    || (oldValue != null && value == null)
                    || (oldValue != null && value != null
                    && !value.equals(oldValue))) {
                this.diff.addDiff(groupName, name, value, oldValue != null);
                super.setValue(groupName, name, value);
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Unlike the base version, which writes into the map directly, every change goes through
     * setValue, so each one reaches the diff. Example: the cached group holds {a, b}, components
     * holds {b, c}, and removeOthers is true; a is set to null (a delete), then b and c are set. A
     * null value inside components also deletes.
     */
    public void setGroup(String groupName, Map components, boolean removeOthers)
            throws SQLException {
        if (removeOthers) {
            Map group = getGroup(groupName);
            if (group != null) {
                // Iterates over a copy of the names, because setValue removes names from the live
                // group map and may drop the group itself.
                Set removeMe = new HashSet(group.keySet());
                removeMe.removeAll(components.keySet());
                if (removeMe.size() > 0) {
                    for (Iterator i = removeMe.iterator(); i.hasNext();) {
                        setValue(groupName, (String) i.next(), null);
                    }
                }
            }
        }
        for (Iterator i = components.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            String value = (String) components.get(name);
            setValue(groupName, name, value);
        }
    }

    /**
     * Loads first, so the removed group holds every stored name. Each name is then marked as a
     * delete of an existing row; the rows go away at the next store. An unknown group changes
     * nothing.
     */
    public void clearGroup(String groupName) throws SQLException {
        String methodName = "clear";
        logger.entering(CLASS, methodName, groupName);
        try {
            initComponentGroups(null);
            Map group = (Map) this.componentGroups.remove(groupName);
            if (group == null) {
                return;
            }
            for (Iterator i = group.keySet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                this.diff.addDiff(groupName, name, null, true);
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Deletes all rows of the current id in the database immediately. reset then empties the cache
     * and drops unsaved changes, so later edits start from an empty, reloadable state.
     */
    public void clearAllGroups() throws SQLException {
        String methodName = "clearAllGroups";
        logger.entering(CLASS, methodName);
        try {
            clearAllGroupsInDB(this.major, this.minor, this.version);
            reset();
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Runs a single delete over all components of the given version on its own connection, closed
     * in finally. It does not touch the cache or the diff; callers handle that.
     */
    public void clearAllGroupsInDB(int major1, int minor1, int version1)
            throws SQLException {
        Connection conn = this.dataSource.getConnection();
        PreparedStatement stmt = null;
        try {
            String sql = DELETE_ALL_COMPONENTS_SQL;
            logger.logp(Level.FINE, CLASS, "clearAllGroupsInDB", sql);
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, major1);
            stmt.setInt(2, minor1);
            stmt.setInt(3, version1);
            stmt.executeUpdate();
        } finally {
            JDBCUtil.close(conn, stmt);
        }
    }

    /**
     * Returns to the unloaded state: empty diff and cache, no copy-time attribute ids, and
     * isLoaded false, so the next getGroup or getGroupNames reads from the database again.
     */
    private void reset() {
        this.diff.clear();
        this.componentGroups.clear();
        localAttributeIdCache = null;
        this.isLoaded = false;
    }

    /**
     * Reads nothing itself; it only invalidates, so loading happens lazily on the next access, and
     * pending changes are discarded.
     */
    public void load() throws SQLException {
        reset();
    }

    /**
     * Writes pending changes in three phases: deletes, then updates, then inserts. All phases
     * share one connection, opened only when a phase has work and closed in finally. Each phase
     * first resolves every attribute id into a set of entries, then prepares one statement and
     * binds each entry. On a SQLException the entries are logged and the exception is rethrown.
     * The diff is cleared only after all three phases succeed, so a failure leaves it in place,
     * although statements of earlier phases may already have run.
     */
    public void store() throws SQLException, AttributeIdSynchronizationException {
        boolean isFinest = logger.isLoggable(Level.FINEST);
        Iterator iter = this.diff.getKeysToDelete();
        Connection conn = null;
        try {
            // With nothing to delete, no connection is opened here; later phases open it only if
            // they need it.
            if (iter.hasNext()) {
                conn = this.dataSource.getConnection();
                Set deleteBatch = new HashSet();
                do {
                    GroupNameKey key = (GroupNameKey) iter.next();
                    // The id lookup uses the same connection, and all lookups finish before the
                    // statement is prepared.
                    int attributeId = getAttributeId(conn, key);
                    deleteBatch.add(new DeleteBatchEntry(attributeId));
                } while (iter.hasNext());
                iter = deleteBatch.iterator();
                PreparedStatement stmt = null;
                try {
                    String sql = DELETE_COMPONENT_SQL;
                    logger.logp(Level.FINE, CLASS, "store", sql);
                    stmt = conn.prepareStatement(sql);
                    while (iter.hasNext()) {
                        DeleteBatchEntry item = (DeleteBatchEntry) iter.next();
                        if (isFinest) {
                            logger.finest(item.toString());
                        }
                        stmt.setInt(1, this.major);
                        stmt.setInt(2, this.minor);
                        stmt.setInt(3, this.version);
                        stmt.setInt(4, item.attributeId);
                        if (this.useBatches) {
                            stmt.addBatch();
                        } else {
                            stmt.executeUpdate();
                        }
                    }
                    if (this.useBatches) {
                        logger.finer("About to execute DELETE batch");
                        JDBCUtil.executeBatch(stmt, deleteBatch.size(), true);
                        logger.finer("DELETE batch successfully executed");
                    }
                } catch (SQLException e) {
                    // The logged text lists every entry through its toString, showing which rows
                    // the failed phase covered.
                    StringBuffer strbuf = new StringBuffer("Got ");
                    strbuf.append(e.toString());
                    strbuf.append(" while trying to delete: ");
                    strbuf.append(deleteBatch.toString());
                    logger.severe(strbuf.toString());
                    throw e;
                } finally {
                    JDBCUtil.close(stmt);
                }
            }

            // Reuses the connection opened for deletes, if there was one.
            iter = this.diff.getEntriesToUpdate();
            if (iter.hasNext()) {
                if (conn == null) {
                    conn = this.dataSource.getConnection();
                }
                Map.Entry entry;
                GroupNameKey key;
                String value;
                String encodedShortValue;
                String encodedLongValue;
                int attributeId;
                Set updateBatch = new HashSet();
                do {
                    entry = (Map.Entry) iter.next();
                    key = (GroupNameKey) entry.getKey();
                    value = (String) entry.getValue();
                    // The short form is the truncated, upper-cased encoding; the long form is the
                    // full value encoded without truncation.
                    encodedShortValue = getEncodedShortValue(value);
                    encodedLongValue = JDBCUtil.encodeString(value);

                    // Runs before the id lookup. Its SQLException ends store before this phase
                    // executes anything, but the deletes have already been sent.
                    assertNoDuplicateUser(conn, key, value);
                    attributeId = getAttributeId(conn, key);
                    updateBatch.add(new UpdateBatchEntry(attributeId,
                                                         encodedShortValue, encodedLongValue));
                } while (iter.hasNext());
                iter = updateBatch.iterator();
                PreparedStatement stmt = null;
                try {
                    String sql = UPDATE_COMPONENT_SQL;
                    logger.logp(Level.FINE, CLASS, "store", sql);
                    stmt = conn.prepareStatement(sql);
                    while (iter.hasNext()) {
                        UpdateBatchEntry item = (UpdateBatchEntry) iter.next();
                        if (isFinest) {
                            logger.finest(item.toString());
                        }
                        stmt.setString(1, item.encodedShortValue);
                        stmt.setString(2, item.encodedLongValue);
                        stmt.setInt(3, this.major);
                        stmt.setInt(4, this.minor);
                        stmt.setInt(5, this.version);
                        stmt.setInt(6, item.attributeId);
                        if (this.useBatches) {
                            stmt.addBatch();
                        } else {
                            stmt.executeUpdate();
                        }
                    }
                    if (this.useBatches) {
                        logger.finer("About to execute UPDATE batch");
                        JDBCUtil.executeBatch(stmt, updateBatch.size(), true);
                        logger.finer("UPDATE batch successfully executed");
                    }
                } catch (SQLException e) {
                    StringBuffer strbuf = new StringBuffer("Got ");
                    strbuf.append(e.toString());
                    strbuf.append(" while trying to update: ");
                    strbuf.append(updateBatch.toString());
                    logger.severe(strbuf.toString());
                    throw e;
                } finally {
                    JDBCUtil.close(stmt);
                }
            }

            // Inserts include the rows queued by a newVersion copy; their attribute ids come from
            // localAttributeIdCache.
            iter = this.diff.getEntriesToInsert();
            if (iter.hasNext()) {
                if (conn == null) {
                    conn = this.dataSource.getConnection();
                }
                Set insertBatch = new HashSet();
                do {
                    Map.Entry entry = (Map.Entry) iter.next();
                    GroupNameKey key = (GroupNameKey) entry.getKey();
                    String value = (String) entry.getValue();
                    String encodedShortValue = getEncodedShortValue(value);
                    String encodedLongValue = JDBCUtil.encodeString(value);

                    assertNoDuplicateUser(conn, key, value);
                    int attributeId = getAttributeId(conn, key);
                    insertBatch.add(new InsertBatchEntry(attributeId,
                                                         encodedShortValue, encodedLongValue));
                } while (iter.hasNext());
                iter = insertBatch.iterator();
                PreparedStatement stmt = null;
                try {
                    String sql = INSERT_COMPONENT_SQL;
                    logger.logp(Level.FINE, CLASS, "store", sql);
                    stmt = conn.prepareStatement(sql);
                    while (iter.hasNext()) {
                        InsertBatchEntry item = (InsertBatchEntry) iter.next();
                        if (isFinest) {
                            logger.finest(item.toString());
                        }
                        stmt.setInt(1, this.major);
                        stmt.setInt(2, this.minor);
                        stmt.setInt(3, this.version);
                        stmt.setInt(4, item.attributeId);
                        stmt.setString(5, item.encodedShortValue);
                        stmt.setString(6, item.encodedLongValue);
                        if (this.useBatches) {
                            stmt.addBatch();
                        } else {
                            stmt.executeUpdate();
                        }
                    }
                    if (this.useBatches) {
                        logger.finer("About to execute INSERT batch");
                        JDBCUtil.executeBatch(stmt, insertBatch.size(), true);
                        logger.finer("INSERT batch successfully executed");
                    }
                } catch (SQLException e) {
                    StringBuffer strbuf = new StringBuffer("Got ");
                    strbuf.append(e.toString());
                    strbuf.append(" while trying to insert: ");
                    strbuf.append(insertBatch.toString());
                    logger.severe(strbuf.toString());
                    throw e;
                } finally {
                    JDBCUtil.close(stmt);
                }
            }
            // Cleared only after every phase succeeded. The copy-time id cache is dropped too,
            // since its rows are now written.
            this.diff.clear();
            localAttributeIdCache = null;
        } finally {
            JDBCUtil.close(conn);
        }
    }

    /**
     * Avoids duplicate User creation based on loginName.
     */
    private void assertNoDuplicateUser(Connection connection, GroupNameKey key, String value)
            throws SQLException {
        // Only the user loginName component of major 18 is checked for uniqueness
        if ((18 == major) && "user".equals(key.getGroupName())
                && "loginName".equals(key.getName())) {
            PreparedStatement prepareStatement = null;
            ResultSet resultSet = null;
            try {
                // Finds any stored loginName in group user with the same encoded short value that
                // belongs to a different major/minor pair having an externalids row. version is
                // not compared, so other versions of the same content never count. The candidate
                // is bound in the truncated, upper-cased encoding that store writes, so "alice"
                // and "Alice" give the same parameter.
                prepareStatement = connection.prepareStatement(
                        "SELECT eid.externalid, c.value "
                                + "FROM externalids eid "
                                + "INNER JOIN component c "
                                + " ON c.major = eid.major AND c.minor = eid.minor "
                                + "INNER JOIN attributeid aid ON c.attributeid = aid.id "
                                + "WHERE aid.attribgroup='user' "
                                + "AND aid.name='loginName' AND c.value=? "
                                + "AND (c.major<>? OR c.minor<>?)");
                prepareStatement.setString(1, getEncodedShortValue(value));
                prepareStatement.setInt(2, major);
                prepareStatement.setInt(3, minor);

                resultSet = prepareStatement.executeQuery();
                // Any match throws, which aborts the whole store call.
                if (resultSet.next()) {
                    throw new SQLException(
                            "Attempted to create duplicate user with login name " + value);
                }
            } finally {
                JDBCUtil.close(prepareStatement, resultSet);
            }
        }
    }

    /**
     * True while any change is pending since the last load, reset or store.
     */
    public boolean isDirty() {
        return !this.diff.isEmpty();
    }

    /**
     * Uses an id remembered during a copy load when there is one; that cache exists only between
     * newVersion and the next store or reset. Otherwise it asks attributeIdUtil on the caller's
     * connection.
     */
    private int getAttributeId(Connection conn, GroupNameKey key)
            throws SQLException, AttributeIdSynchronizationException {
        if (localAttributeIdCache != null) {
            Integer cachedResult = (Integer) localAttributeIdCache.get(key);

            if (cachedResult != null) {
                return cachedResult.intValue();
            }
        }

        return this.attributeIdUtil.getId(conn, key.groupName,
                                          key.name, false);
    }

    /**
     * Truncates to VALUE_MAXLEN characters, upper-cases, then encodes with the same limit. For
     * example, "abc" becomes the encoding of "ABC". value must be non-null, since its length is
     * read.
     */
    private String getEncodedShortValue(String value) {

        String stringValueOrMax;
        if (value.length() > VALUE_MAXLEN) {
            stringValueOrMax = value.substring(0, VALUE_MAXLEN);
        } else {
            stringValueOrMax = value;
        }
        return JDBCUtil.encodeString(stringValueOrMax
                .toUpperCase(), VALUE_MAXLEN);
    }

    /**
     * Reads from the database once per loaded state; later calls return at once until reset.
     * Without a copy source it puts the current id's rows straight into the cache through
     * super.setValue, so nothing becomes dirty. With a copy source it reads that version's rows
     * but routes them through this class's setValue. The cache was emptied by reset, so each row
     * is recorded as a pending insert for the current id.
     */
    protected void initComponentGroups(VersionedContentId copyFromContentId)
            throws SQLException {
        if (this.isLoaded) {
            return;
        }

        String methodName = "initComponentGroups";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[]{
                    new VersionedContentId(this.major, this.minor,
                                           this.version), copyFromContentId});
        }
        try {
            Connection conn = this.dataSource.getConnection();
            ResultSet rs = null;
            PreparedStatement stmt = null;
            try {
                String sql = SELECT_COMPONENTS_SQL;
                logger.logp(Level.FINE, CLASS, methodName, sql);
                stmt = conn.prepareStatement(sql);
                boolean isCopyFrom = (copyFromContentId != null);
                if (isCopyFrom) {
                    stmt.setInt(1, copyFromContentId.getMajor());
                    stmt.setInt(2, copyFromContentId.getMinor());
                    stmt.setInt(3, copyFromContentId.getVersion());

                    // Use an empty map as a cache, since we know we will be doing inserts
                    localAttributeIdCache = new HashMap();
                } else {
                    stmt.setInt(1, this.major);
                    stmt.setInt(2, this.minor);
                    stmt.setInt(3, this.version);
                }
                // Set isLoaded before iterating the ResultSet, since setValue
                // calls back into initComponentGroups.
                rs = stmt.executeQuery();
                this.isLoaded = true;
                while (rs.next()) {
                    int attributeId = rs.getInt(1);
                    String attribGroup = JDBCUtil.decodeString(rs.getString(2));
                    String attribName = JDBCUtil.decodeString(rs.getString(3));
                    String attribValue = JDBCUtil.decodeString(rs.getString(4));
                    // Missing values become empty strings so that every row lands in the cache. A
                    // null would make setValue treat the row as a delete.
                    if (attribGroup == null) {
                        attribGroup = "";
                    }
                    if (attribName == null) {
                        attribName = "";
                    }
                    if (attribValue == null) {
                        attribValue = "";
                    }
                    if (isCopyFrom) {
                        setValue(attribGroup, attribName, attribValue);

                        // Remembers the source row's attribute id under its group and name, so
                        // getAttributeId in store can skip attributeIdUtil for copied rows.
                        localAttributeIdCache.put(new GroupNameKey(attribGroup, attribName), Integer.valueOf(attributeId));
                    } else {
                        super.setValue(attribGroup, attribName, attribValue);
                    }
                }
            } finally {
                // Connection, statement and result set are closed together even when setValue or
                // decoding throws partway through.
                JDBCUtil.close(conn, stmt, rs);
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

}
