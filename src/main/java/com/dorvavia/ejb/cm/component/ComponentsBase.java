package com.dorvavia.ejb.cm.component;

import com.dorvavia.cm.VersionedContentId;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Components.
 * <p/>
 * Provides storage for the components and their values in a component group
 * in a HashMap.
 * <p/>
 * Subclasses are intended to provide the persistence using the HashMap as
 * a cache.
 */
public abstract class ComponentsBase implements Components {
    private static final String CLASS = ComponentsBase.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Major part of versioned content id.
     */
    protected int major;

    /**
     * Minor part of versioned content id.
     */
    protected int minor;

    /**
     * Version part of versioned content id.
     */
    protected int version;

    /**
     * Maps each group name to a Map of component name to String value. setValue drops a group once
     * its last component is removed.
     */
    protected HashMap componentGroups = new HashMap();


    protected ComponentsBase() {
    }

    public void setContentId(VersionedContentId value) {
        String methodName = "setContentId";
        logger.entering(CLASS, methodName, value);
        try {
            this.major = value.getMajor();
            this.minor = value.getMinor();
            this.version = value.getVersion();
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Gets a component value.
     * <p/>
     * Please note: reading a value from a ComponentsBase is a lightweight
     * operation. A ComponentBase works as an component value cache.
     */
    public String getValue(String groupName, String name) throws SQLException {
        Map group = getGroup(groupName);
        if (group == null) {
            return null;
        }
        return (String) group.get(name);
    }

    /**
     * Stores a value in the component group.
     * <p/>
     * Specialized subclasses intended to persist its components in a database
     * recommend storing the value in an in memory only storage, to be persisted
     * to database in store. Otherwise multiple read and writes to the same
     * simple value may result in many updates in the data store.
     *
     * @param groupName identifies the component group.
     * @param name      identifies the component.
     * @param value     the value of the component.
     */
    public void setValue(String groupName, String name, String value)
            throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setValue",
                            new Object[]{groupName, name, value});
        }
        try {
            Map group = getGroup(groupName);
            // A null value removes the component. An emptied group is removed as well, so
            // getGroupNames no longer lists it.
            if (value != null) {
                if (group == null) {
                    group = newGroup(groupName);
                    this.componentGroups.put(groupName, group);
                }
                group.put(name, value);
            } else {
                if (group != null) {
                    group.remove(name);
                    if (group.size() == 0) {
                        this.componentGroups.remove(groupName);
                    }
                }
            }
        } finally {
            logger.exiting(CLASS, "setValue");
        }
    }

    /**
     * Retrieves the names of all components in a component group.
     *
     * @param groupName the name of the component group
     * @return a set containing all component names in the group
     * or null if the group does not exist.
     */
    public Set getComponentNames(String groupName) throws SQLException {
        Map group = getGroup(groupName);
        if (group != null) {
            // The returned set is the group's live key set, so removing names through it changes
            // the group.
            return group.keySet();
        } else {
            return null;
        }
    }

    public Map getGroup(String groupName) throws SQLException {
        // Every lookup passes through initComponentGroups first, so subclasses can load lazily
        // before the map is read.
        initComponentGroups(null);
        return (Map) this.componentGroups.get(groupName);
    }

    /**
     * @param removeOthers remove all other components in the group. If this flag
     *                     is set, and one of the the given components does not
     *                     exists, it will be created.
     */
    public void setGroup(String groupName, Map componentGroup,
                         boolean removeOthers) throws SQLException {
        Map group = getGroup(groupName);
        if (group == null) {
            group = newGroup(groupName);
            this.componentGroups.put(groupName, group);
        }
        if (removeOthers) {
            // A ComponentGroup removes stale names through its own delete. A plain map is trimmed
            // through its key set, which removes the entries as well.
            if (group instanceof ComponentGroup) {
                Set removeMe = new HashSet(group.keySet());
                removeMe.removeAll(componentGroup.keySet());
                if (removeMe.size() > 0) {
                    ((ComponentGroup) group).delete(removeMe);
                }
            } else {
                group.keySet().retainAll(componentGroup.keySet());
            }
        }
        // Existing names are overwritten. With removeOthers false, names not in componentGroup
        // keep their old values.
        group.putAll(componentGroup);
    }

    /**
     * Returns the names of all created component groups.
     * <p/>
     * If a component group does not exist, calling setValue or setGroup
     * will create that group. Thus, the set returned by getGroupNames will
     * include that group name.
     * <p/>
     * Using getValue(groupName, name) on a group that is not currently
     * created does not change the group names set.
     */
    public Set getGroupNames() throws SQLException {
        initComponentGroups(null);
        // This is the live key set of componentGroups, not a copy.
        return this.componentGroups.keySet();
    }

    /**
     * Resets (removes all data) for a component group.
     */
    public void clearGroup(String groupName) throws SQLException {
        // This does not call initComponentGroups, so it only affects groups that are already
        // loaded or created.
        Map group = (Map) this.componentGroups.remove(groupName);
        if (group != null) {
            group.clear();
        }
    }

    public String toString() {
        String clsName = getClass().getName();
        // The name is reduced to its simple form, so a class com.x.Foo with id 3:1:2 prints as
        // "Foo-3:1:2". A class with no package keeps its full name.
        int dotIx = clsName.lastIndexOf('.');
        if (dotIx > 0) {
            clsName = clsName.substring(dotIx + 1);
        }
        return clsName + "-" + this.major + ':' + this.minor + ':' + this.version;
    }

    /**
     * Creates a new group, called by the setValue and setGroup methods.
     */
    protected Map newGroup(String groupName) {
        // Subclasses may return their own Map type. setGroup treats a ComponentGroup differently
        // from a plain map.
        return new HashMap();
    }

    /**
     * Makes sure that the groups are loaded.
     * <p/>
     * Called from methods that access the component groups map through
     * getGroup or getGroupNames.
     * <p/>
     * If called with a not null copyFromContentId argument, it will copy
     * the data to the new groups.
     */
    protected abstract void initComponentGroups(VersionedContentId copyFromContentId)
            throws SQLException;

}
