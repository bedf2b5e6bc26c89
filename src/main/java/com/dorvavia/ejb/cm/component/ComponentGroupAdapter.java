package com.dorvavia.ejb.cm.component;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of ComponentGroups that keep their values in a HashMap.
 */
public abstract class ComponentGroupAdapter extends HashMap implements ComponentGroup {
    protected String name;

    protected boolean canWrite;

    protected boolean isDynamic;

    protected boolean isPresent;

    /**
     * The groups that take their keys from this group; null until one is added.
     */
    protected Set dependentGroups;

    public ComponentGroupAdapter(String name, boolean canWrite, boolean isDynamic) {
        this.name = name;
        this.canWrite = canWrite;
        this.isDynamic = isDynamic;
    }

    public String getName() {
        return name;
    }

    public void addDependentGroup(ComponentGroup g) {
        if (dependentGroups == null) {
            // groups are maps, whose equality depends on their changing values
            dependentGroups = Collections.newSetFromMap(new IdentityHashMap());
        }
        dependentGroups.add(g);
    }

    public Set getDependentGroups() {
        return dependentGroups != null ? dependentGroups : Collections.EMPTY_SET;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public boolean isPresent() {
        return isPresent;
    }

    public void setPresent(boolean present) {
        isPresent = present;
    }

    public void delete(Set keys) throws SQLException {
        for (Iterator i = keys.iterator(); i.hasNext();) {
            remove(i.next());
        }
    }

    public Map getSerializableMap() {
        return new HashMap(this);
    }
}
