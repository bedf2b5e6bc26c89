/*
 * Tracks the content references of one content version against a contentref table, keeping an
 * in-memory map for reads and a ContentRefsDiff of pending changes for writes. setRef compares a
 * new value with the loaded one and records a diff only when it changes. store later turns the
 * diff into DELETE, UPDATE and INSERT batches, resolving each group and name to an attribute id.
 * newVersion copies another version's refs in as pending changes and caches their attribute ids so
 * that store can skip those lookups. init must run first, since every database call uses the data
 * source it sets.
 */
package com.dorvavia.ejb.cm.contentref;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.cm.VersionedContentId;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Provides methods for updating the contentref-table.
 */
public class ContentRefsInternal extends ContentRefsBase implements ContentRefsSQL
{
    protected static final String CLASS = ContentRefsInternal.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    protected DataSource dataSource;

    /**
     * Resolves group and name pairs to attribute ids in store when the local cache has no entry
     * for them.
     */
    protected AttributeIdUtil attributeIdUtil;

    /** Collected diffs for update/insert/delete */
    protected ContentRefsDiff diff = new ContentRefsDiff();

    /**
     * <code>Map<GroupNameKey, Integer></code> of AttributeId-s read while
     * copying content refs in 'loadThis', so that 'store' can reuse them.
     * Null when no copy has been loaded.
     */
    private Map localAttributeIdCache;

    /**
     * Initializes this instance.
     */
    @Override
    public void init(DataSource ds) throws SQLException
    {
        final String method = "init";

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, method, new Object[] { ds });
        }

        try
        {
            // Checked before any field is set, so a failed call leaves the instance unchanged.
            if (ds == null)
            {
                throw new IllegalArgumentException("null data source");
            }

            this.dataSource = ds;

            this.attributeIdUtil = AttributeIdUtil.getAttributeIdInstance(ds);
        }
        finally
        {
            logger.exiting(CLASS, method);
        }
    }

    /**
     * Sets the content id and resets all loaded and pending data, see
     * reset().
     */
    @Override
    public void setContentId(VersionedContentId cid)
    {
        super.setContentId(cid);

        // Order matters: the new numbers are in place before reset drops the loaded refs, so the
        // next read loads this version's rows.
        reset();
    }

    /**
     * Copies references for 'copyFromContentId' to 'newContentId'. Note:
     * Does not 'store'.
     */
    @Override
    public void newVersion(VersionedContentId newContentId,
        VersionedContentId copyFromContentId, boolean clearOld)
        throws SQLException
    {
        final String method = "newVersion";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, method, new Object[] { newContentId,
                                            copyFromContentId });
        }

        // setContentId calls reset, so contentRefGroups is null again when loadThis starts; the
        // first setRef inside loadThis then loads the new version's own rows before the copied
        // refs are applied on top of them as pending changes.
        try
        {
            // Reset main data
            this.contentRefGroups = new HashMap();
            
            // Update the content id (version)
            setContentId(newContentId);

            // Load new data from copied content
            loadThis(copyFromContentId);

            // Runs only after loadThis has read the old rows, since reading afterwards would find
            // none; the delete hits the database at once, while the copied refs stay pending until
            // store.
            if (clearOld)
            {
                clearAllRefGroupsInDB(copyFromContentId.getMajor(),
                    copyFromContentId.getMinor(),
                    copyFromContentId.getVersion());
            }
        }
        finally
        {
            logger.exiting(CLASS, method);
        }
    }

    /*
     * --------------------------------------------------------------------------------
     * ContentRefs implementations
     * --------------------------------------------------------------------------------
     */

    @Override
    public void setRef(String groupName, String name, ContentId ref)
        throws SQLException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "setRef", new Object[] { groupName, name, ref});
        }
        
        try
        {
            // Null keys are refused before getRef, so no lookup or lazy load happens for them.
            if (groupName == null)
            {
                throw new IllegalArgumentException("null groupName");
            }

            if (name == null)
            {
                throw new IllegalArgumentException("null name");
            }

            // Important that we always store ContentId instances that we can
            // compare
            // with equals and ContentId.equals(ContentId) returns false unless
            // the
            // other is a ContentId instance.
            // ** Don't store VersionedContentId for the undefined version (-2). **
            if ((ref instanceof VersionedContentId)
                && (((VersionedContentId) ref).getVersion() == VersionedContentId.UNDEFINED_VERSION))
            {
                ref = new ContentId((VersionedContentId) ref);
            }

            // The first call on an unloaded instance loads the version's rows here, so the
            // comparison below is against loaded values.
            ContentId oldRef = getRef(groupName, name);

            // Example: old X and new X records nothing; old null and new X records an add with
            // alreadyExists false; old X and new null records a removal with alreadyExists true.
            if (    // if oldRef is null and ref is not null
            (oldRef == null && ref != null) ||
            // if oldRef is not null and ref is null
                (oldRef != null && ref == null) ||
                // if the old ref value and the new ref value are not equal
                (oldRef != null && ref != null && !ref.equals(oldRef)) )
            {
                // Both branches update the map the same way; only the alreadyExists flag passed to
                // the diff differs, telling it whether a value was loaded or set before.
                if (    // oldRef explicitly stored in DB
                    oldRef != null)
                {
                    /* The ref was explicitly set (otherwise it was null). 
                     * Shall we remove it or update it? This depends on if the new value
                     * is null, i.e. if we shall remove the reference or just
                     * change the value. */
                    diff.addDiff(groupName, name, ref, true);
                    setRefInternal(groupName, name, ref);
                }
                else
                {
                	/* The ref was not explicitly set. We need to add the ref. */
                    diff.addDiff(groupName, name, ref, false);
                    setRefInternal(groupName, name, ref);
                }                    
            }
        } finally {
            logger.exiting(CLASS, "setRef");
        }
    }

    @Override
    public void clearRefGroup(String groupName) throws SQLException
    {
        logger.entering(CLASS, "clear", groupName);

        try
        {
            Map group = getRefGroup(groupName);

            if (group == null)
            {
                return;
            }

            // Each name is recorded as a removal before the group is dropped from the map, since
            // the names cannot be reached afterwards.
            for (Iterator nameIter = group.keySet().iterator(); nameIter.hasNext();)
            {
                String name = (String) nameIter.next();

                diff.addDiff(groupName, name, null, true);
            }

            clearInternal(groupName);
        }
        finally
        {
            logger.exiting(CLASS, "clear");
        }
    }

    /**
     * Clears all refs from database
     */
    @Override
    public void clearAllRefGroups() throws SQLException
    {
        logger.entering(CLASS, "clearAllRefGroups");

        try {
            // The delete runs in the database right away. The map is then emptied rather than
            // nulled, so no reload follows, and pending diffs are dropped so that a later store
            // does not write old changes back.
            clearAllRefGroupsInDB(this.major, this.minor, this.version);

            clearAllRefGroupsInternal();
            this.diff.clear();
        }
        finally
        {
            logger.exiting(CLASS, "clearAllRefGroups");
        }
    }

    /**
     * Deletes all content refs of the given version with a single statement.
     */
    @Override
    public void clearAllRefGroupsInDB(int xmajor, int xminor, int xversion)
        throws SQLException
    {
        // Obtained before the try, so if getConnection fails there is nothing to close.
        Connection connection = dataSource.getConnection();
        
        PreparedStatement statement = null;

        try
        {
            logger.logp(Level.FINE, CLASS, "clearAllRefGroupsInDB",
                DELETE_ALL_CONTENTREFS_SQL);
            
            statement = connection.prepareStatement(
                DELETE_ALL_CONTENTREFS_SQL);
            
            // Binds major, minor and version in the order of the WHERE clause of
            // DELETE_ALL_CONTENTREFS_SQL.
            statement.setInt(1, xmajor);
            statement.setInt(2, xminor);
            statement.setInt(3, xversion);

            statement.executeUpdate();
        }
        finally
        {
            JDBCUtil.close(connection, statement);
        }
    }

    /**
     * Drops pending changes and loaded data, so that the refs are refetched
     * from DB on next access.
     */
    @Override
    public void reset()
    {
        // Clear pending changes.
        this.diff.clear();

        // Null rather than empty, so the next read reloads from the database through
        // initContentRefGroups.
        this.contentRefGroups = null;

        // The cached attribute ids belong to a copy made by newVersion and are dropped with it.
        this.localAttributeIdCache = null;
    }

    @Override
    public void load() throws SQLException
    {
        // Only nulls the map; the reload happens on the next read.
        super.load();

        // Discard pending changes when reloading
        this.diff.clear();
    }

    /**
     * Store changes made to this bean during this call.
     */
    @Override
    public void
        store() throws SQLException, AttributeIdSynchronizationException
    {
        boolean debugLogging = logger.isLoggable(Level.FINEST);
        
        // Opened lazily by the first phase that has work, so a store with no pending changes opens
        // no connection.
        Connection connection = null;

        try
        {
            // Delete all entries that should be detated
            Iterator iterator = diff.getKeysToDelete();
            // Deletes, updates and inserts run in that order, each as one batch on the shared
            // connection.
            if (iterator.hasNext())
            {
                connection = dataSource.getConnection();

                // Attribute ids are resolved for every key first, so a failed lookup stops store
                // before any statement is prepared; batch order follows set iteration, not diff
                // order.
                HashSet batch = new HashSet();

                while (iterator.hasNext())
                {
                    GroupNameDataDiff.GroupNameKey key = (GroupNameDataDiff.GroupNameKey) iterator.next();

                    // Uses the id cached by newVersion when present, otherwise asks
                    // AttributeIdUtil on the same connection.
                    int attributeId = getAttributeId(connection, key);

                    batch.add(new DeleteBatchEntry(attributeId));
                }

                iterator = batch.iterator();

                PreparedStatement statement = null;

                try
                {
                    logger.logp(Level.FINE, CLASS, "store", DELETE_CONTENTREF_SQL);
                    
                    statement = connection.prepareStatement(DELETE_CONTENTREF_SQL);

                    while (iterator.hasNext())
                    {
                        DeleteBatchEntry entry = (DeleteBatchEntry) iterator.next();

                        if (debugLogging)
                        {
                            logger.finest(entry.toString());
                        }

                        // Rows are matched by this instance's version numbers plus the attribute
                        // id.
                        statement.setInt(1, this.major);
                        statement.setInt(2, this.minor);
                        statement.setInt(3, this.version);
                        statement.setInt(4, entry.attributeId);

                        statement.addBatch();
                    }

                    logger.finer("About to execute DELETE batch");

                    JDBCUtil.executeBatch(statement, batch.size(), true);

                    logger.finer("DELETE batch successfully executed");
                }
                catch(SQLException e)
                {
                    // Logs the whole batch and rethrows; the clear of the diff further down is
                    // skipped, so the pending changes remain for another store call.
                    logger.severe("Got " + e.toString() + " while trying to delete: " + batch.toString());

                    throw e;
                }
                finally
                {
                    JDBCUtil.close(statement);
                }
            }

            // Update existing entries
            iterator = diff.getEntriesToUpdate();
            if (iterator.hasNext())
            {
                if (connection == null)
                {
                    connection = dataSource.getConnection();
                }

                HashSet batch = new HashSet();

                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iterator.next();

                    GroupNameDataDiff.GroupNameKey key = (GroupNameDataDiff.GroupNameKey) entry.getKey();

                    ContentId contentId = (ContentId) entry.getValue();

                    int attributeId = getAttributeId(connection, key);

                    batch.add(new UpdateBatchEntry(attributeId, contentId));
                }

                iterator = batch.iterator();

                PreparedStatement statement = null;

                try
                {
                    logger.logp(Level.FINE, CLASS, "store", UPDATE_CONTENTREF_SQL);

                    statement = connection.prepareStatement(UPDATE_CONTENTREF_SQL);

                    while (iterator.hasNext())
                    {
                        UpdateBatchEntry entry = (UpdateBatchEntry) iterator.next();
                        
                        if (debugLogging)
                        {
                            logger.finest(entry.toString());
                        }

                        // Parameters 1 to 3 carry the new target ref, 4 to 6 the owning version
                        // and 7 the attribute id, matching UPDATE_CONTENTREF_SQL.
                        statement.setInt(1, entry.ref.getMajor());
                        statement.setInt(2, entry.ref.getMinor());
                        statement.setInt(3, entry.ref.getVersion());

                        statement.setInt(4, this.major);
                        statement.setInt(5, this.minor);
                        statement.setInt(6, this.version);
                        statement.setInt(7, entry.attributeId);

                        statement.addBatch();
                    }

                    logger.finer("About to execute UPDATE batch");

                    JDBCUtil.executeBatch(statement, batch.size(), true);

                    logger.finer("UPDATE batch successfully executed");
                }
                catch(SQLException e)
                {
                    logger.severe("Got " + e.toString() + " while trying to update: " + batch.toString());

                    throw e;
                }
                finally
                {
                    JDBCUtil.close(statement);
                }
            }

            // Insert new entries

            iterator = diff.getEntriesToInsert();
            if (iterator.hasNext())
            {
                if (connection == null)
                {
                    connection = dataSource.getConnection();
                }

                HashSet batch = new HashSet();

                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iterator.next();

                    GroupNameDataDiff.GroupNameKey key = (GroupNameDataDiff.GroupNameKey) entry.getKey();

                    ContentId contentId = (ContentId) entry.getValue();

                    int attributeId = getAttributeId(connection, key);

                    batch.add(new InsertBatchEntry(attributeId, contentId));
                }

                iterator = batch.iterator();

                PreparedStatement statement = null;

                try
                {
                    logger.logp(Level.FINE, CLASS, "store", INSERT_CONTENTREF_SQL);

                    statement = connection.prepareStatement(INSERT_CONTENTREF_SQL);

                    while (iterator.hasNext())
                    {
                        InsertBatchEntry entry = (InsertBatchEntry) iterator.next();
                        
                        if (debugLogging)
                        {
                            logger.finest(entry.toString());
                        }
                        
                        // Order matches the column list of INSERT_CONTENTREF_SQL: owning version,
                        // attribute id, then the target ref.
                        statement.setInt(1, this.major);
                        statement.setInt(2, this.minor);
                        statement.setInt(3, this.version);

                        statement.setInt(4, entry.attributeId);

                        statement.setInt(5, entry.ref.getMajor());
                        statement.setInt(6, entry.ref.getMinor());
                        statement.setInt(7, entry.ref.getVersion());

                        statement.addBatch();
                    }

                    logger.finer("About to execute INSERT batch");

                    JDBCUtil.executeBatch(statement, batch.size(), true);

                    logger.finer("INSERT batch successfully executed");
                }
                catch(SQLException e)
                {
                    logger.severe("Got " + e.toString() + " while trying to insert: " + batch.toString());

                    throw e;
                }
                finally
                {
                    JDBCUtil.close(statement);
                }
            }

            // Reached only when every phase succeeded; the cached ids are dropped along with the
            // diff because the copied refs have now been written.
            this.diff.clear();

            this.localAttributeIdCache = null;
        }
        finally
        {
            // Closes the shared connection whether or not a phase failed; it is still null if
            // nothing was pending.
            JDBCUtil.close(connection);
        }
    }

    /**
     * Finds ID for a given GroupNameKey by either checking local cache or
     * AttributeIdUtil.
     */
    private int getAttributeId(Connection connection,
        GroupNameDataDiff.GroupNameKey key) throws SQLException,
        AttributeIdSynchronizationException
    {
        // if cache is nulled out, we will have to look the id up
        // through AttributeIdUtil.
        if (this.localAttributeIdCache != null)
        {
            // A miss, or a null cache, falls through to AttributeIdUtil rather than failing.
            Integer result = (Integer) localAttributeIdCache.get(key);

            if (result != null)
            {
                return result.intValue();
            }
        }

        return this.attributeIdUtil.getId(connection, key.groupName,
            key.name, false);
    }

    /* --------------------------------------------------------------------------------
     * Abstract/base functions
     * --------------------------------------------------------------------------------
     */

    /**
     * Load data. If 'using' is not null also read Attibuteid (from old) and
     * init 'localAttributeIdCache'. Note: 'major', 'minor' and 'version'
     * referes to the new content, while values from 'using' are used for
     * loading data from old.
     */
    @Override
    protected void loadThis(VersionedContentId using)
        throws SQLException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "loadThis", new Object[] {new VersionedContentId(this.major, this.minor, this.version), using});
        }
        
        try
        {
            Connection connection = dataSource.getConnection();

            PreparedStatement statement = null;

            ResultSet resultSet = null;

            try
            {
                logger.logp(Level.FINE, CLASS, "loadThis", SELECT_CONTENTREFS_SQL);

                statement = connection.prepareStatement(SELECT_CONTENTREFS_SQL);

                // A non-null using means a copy for newVersion: rows are read from that version
                // while this instance keeps its own numbers.
                boolean readAttributId = using != null;

                if (readAttributId)
                {
                    statement.setInt(1, using.getMajor());
                    statement.setInt(2, using.getMinor());
                    statement.setInt(3, using.getVersion());

                    // Filled below with each copied row's attribute id so that store can skip the
                    // lookup.
                    localAttributeIdCache = new HashMap();
                }
                else
                {
                    // Load from the current content id
                    statement.setInt(1, this.major);
                    statement.setInt(2, this.minor);
                    statement.setInt(3, this.version);
                }

                // Columns follow SELECT_CONTENTREFS_SQL: attribute id, group, name, then the
                // target's major, minor and version.
                resultSet = statement.executeQuery();

                while (resultSet.next())
                {
                    int attributeId = resultSet.getInt(1);
                    String attribGroup = JDBCUtil.decodeString(resultSet.getString(2));
                    String name = JDBCUtil.decodeString(resultSet.getString(3));

                    // A null group or name becomes the empty string, so map keys and later setRef
                    // calls never see null.
                    if (attribGroup == null)
                    {
                        attribGroup = "";
                    }
                    if (name == null)
                    {
                        name = "";
                    }

                    int major = resultSet.getInt(4);
                    int minor = resultSet.getInt(5);
                    int version = resultSet.getInt(6);

                    ContentId cid;

                    // -2 marks an unversioned reference
                    if (version == VersionedContentId.UNDEFINED_VERSION)
                    {
                        // Kept as a plain ContentId, the same form setRef stores for the undefined
                        // version, so equals comparisons between loaded and new values line up.
                        cid = new ContentId(major, minor);
                    }
                    else
                    {
                        cid = new VersionedContentId(major, minor, version);
                    }

                    // When 'newVersion' copies data (using != null)
                    // we need to use setRef instead of setRefInternal
                    if (!readAttributId)
                    {
                        // If this methode called is during initContentRefGroups
                        // it will stop the recursion
                        setRefInternal(attribGroup, name, cid);
                    }
                    else
                    {
                        // Going through setRef records each copied ref as a pending change. Its
                        // first getRef loads this version's own rows into the map before the
                        // copied value is compared with them.
                        setRef(attribGroup, name, cid);

                        // Cached under the same group and name as the diff entry, with the int
                        // autoboxed to Integer.
                        localAttributeIdCache.put(new GroupNameDataDiff.GroupNameKey(attribGroup, name), attributeId);
                    }
                }
            }
            finally
            {
                JDBCUtil.close(connection, statement, resultSet);
            }
        } finally {
            logger.exiting(CLASS, "loadThis");
        }
    }

    @Override
    public String toString()
    {
        return "ContentRefsInternal-" + major + ':' + minor + ':' + version;
    }

    /**
     * Batch entry holding the attribute id; toString reads the outer instance's version fields at
     * the time of logging.
     */
    private class DeleteBatchEntry
    {
        final int attributeId;

        public DeleteBatchEntry(int attributeId)
        {
            this.attributeId = attributeId;
        }

        @Override
        public String toString()
        {
            return "DELETE " + major + ", " + minor + ", " + version + ", "
                + attributeId;
        }
    }

    /**
     * Adds the target ref, reusing the attribute id from the delete entry it extends.
     */
    private class UpdateBatchEntry extends DeleteBatchEntry
    {
        final ContentId ref;

        public UpdateBatchEntry(int attributeId, ContentId ref)
        {
            super(attributeId);

            this.ref = ref;
        }

        @Override
        public String toString()
        {
            return "UPDATE " + ref + ", " + major + ", " + minor + ", " + version
                + ", " + attributeId;
        }
    }

    /**
     * Holds the same data as an update entry; only the log text differs.
     */
    private class InsertBatchEntry extends UpdateBatchEntry
    {
        public InsertBatchEntry(int attributeId, ContentId ref)
        {
            super(attributeId, ref);
        }

        @Override
        public String toString()
        {
            return "INSERT " + major + ", " + minor + ", " + version + ", "
                + attributeId + ", " + ref;
        }
    }
}
