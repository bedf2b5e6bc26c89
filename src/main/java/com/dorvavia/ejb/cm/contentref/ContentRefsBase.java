/*
 * Keeps a version's content references in memory as a two-level map from group name to name to
 * ContentId, filled lazily by a subclass's loadThis on first read. setContentId records the owning
 * version numbers. load only drops the map, and any later getRef, getRefGroup or getRefGroupNames
 * call refills it through initContentRefGroups. The setRefInternal, clearInternal and
 * clearAllRefGroupsInternal helpers change only the map and expect it to exist. setRefGroup routes
 * every change through setRef so a subclass can track each one.
 */
package com.dorvavia.ejb.cm.contentref;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Provides access to and maintains content references.
 */
public abstract class ContentRefsBase implements ContentRefs
{
    private static final String CLASS = ContentRefsBase.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Version numbers of the content that owns these refs, copied from the id given to
     * setContentId.
     */
    protected int major;
    protected int minor;
    protected int version;

    /**
     * A map from group names to Map-objects, which are maps from names to
     * ContentIds.
     */
    protected HashMap contentRefGroups = null;

    protected ContentRefsBase()
    {
    }

    // ContentRefs-implementation

    @Override
    public void setContentId(VersionedContentId cid)
    {
        final String method = "setContentId";
        logger.entering(CLASS, method, cid);

        try
        {
            this.major = cid.getMajor();
            this.minor = cid.getMinor();
            this.version = cid.getVersion();
        }
        finally
        {
            logger.exiting(CLASS, method);
        }
    }

    @Override
    public void load() throws SQLException
    {
        // lazy load, this will make sure the contentRefGroups map is nulled
        // out so that getRefGroup will know to reload
        contentRefGroups = null;
    }

    @Override
    public ContentId getRef(String groupName, String name) throws SQLException
    {
        // Goes through getRefGroup, so the first lookup on an unloaded instance triggers the lazy
        // load.
        Map group = getRefGroup(groupName);
        if (group == null)
        {
            return null;
        }
        return (ContentId) group.get(name);
    }

    @Override
    public Map getRefGroup(String groupName) throws SQLException
    {
        initContentRefGroups();
        // Returns the live inner map, not a copy, so changes to the group show through; null when
        // the group has no refs.
        return (Map) contentRefGroups.get(groupName);
    }

    @Override
    public void setRefGroup(String groupName, Map contentRefs, boolean removeOthers)
        throws SQLException
    {
        // Example: current group {a, b} and contentRefs {b, c}: toRemove becomes {a}, so a is set
        // to null here, then b and c are set by the loop below.
        if (removeOthers)
        {
            Map group = getRefGroup(groupName);

            if (group != null)
            {
                // Copied so that removeAll does not change the group itself, whose key set is a
                // view of the group.
                HashSet toRemove = new HashSet(group.keySet());

                toRemove.removeAll(contentRefs.keySet());

                if (toRemove.size() > 0)
                {
                    for (Iterator iter = toRemove.iterator(); iter.hasNext();)
                    {
                        String name = (String) iter.next();

                        setRef(groupName, name, null);
                    }
                }
            }
        }

        // Every entry is passed on, unchanged ones included; setRef in ContentRefsInternal skips
        // values equal to the loaded one.
        for (Iterator iter = contentRefs.keySet().iterator(); iter.hasNext();)
        {
            String name = (String) iter.next();
            ContentId ref = (ContentId) contentRefs.get(name);

            setRef(groupName, name, ref);
        }
    }

    @Override
    public Set getRefGroupNames() throws SQLException
    {
        initContentRefGroups();
        // A live key view of the map, so it changes as groups are added or removed.
        return contentRefGroups.keySet();
    }

    @Override
    public Set getContentRefNames(String groupName) throws SQLException
    {
        Map group = getRefGroup(groupName);
        if (group != null)
        {
            return group.keySet();
        }

        return null;
    }

    /**
     * Changes only the in-memory map and records nothing else; contentRefGroups must be non-null.
     * A null ref removes the name and drops the group once it is empty, so this method never
     * leaves an empty group behind.
     */
    protected void setRefInternal(String groupName, String name, ContentId ref)
        throws SQLException
    {
        HashMap group = (HashMap) contentRefGroups.get(groupName);

        if (ref != null)
        {
            if (group == null)
            {
                group = new HashMap();

                contentRefGroups.put(groupName, group);
            }

            group.put(name, ref);
        }
        else
        {
            if (group != null)
            {
                group.remove(name);

                if (group.size() == 0)
                {
                    contentRefGroups.remove(groupName);
                }
            }
        }
    }

    protected void clearInternal(String groupName)
    {
        contentRefGroups.remove(groupName);
    }

    /**
     * Leaves an empty map rather than null, so the next read does not trigger a reload through
     * loadThis.
     */
    protected void clearAllRefGroupsInternal()
    {
        if (contentRefGroups == null)
            contentRefGroups = new HashMap();
        else
            contentRefGroups.clear();
    }

    /**
     * Check if content ref groups are allocated, if not, read them!
     * 
     * @throws SQLException
     */
    protected void initContentRefGroups() throws SQLException
    {
        // The map is assigned before loadThis runs so that loadThis can fill it through
        // setRefInternal, and any nested read during loading sees it non-null and does not load
        // again.
        if (contentRefGroups == null)
        {
            contentRefGroups = new HashMap();

            // We bring the data in right away (like preloading, but this
            // is really just lazy loading)
            loadThis(null);
        }
    }

    // Internal functions

    protected abstract void loadThis(VersionedContentId cid)
        throws SQLException;}
