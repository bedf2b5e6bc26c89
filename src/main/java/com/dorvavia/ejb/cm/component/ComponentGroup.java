/*
 * Describes a named group of components that is itself a Map of names to values, with calls to
 * load, store and delete it (whole or by a set of keys), validity and presence flags, dependent
 * and key groups, and a serializable map view.
 */
package com.dorvavia.ejb.cm.component;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public interface ComponentGroup extends Map {
    public String getName();

    public void load() throws SQLException;

    public void store() throws SQLException;

    public void delete() throws SQLException;

    public void delete(Set keys) throws SQLException;

    public void invalidate();

    public void validate()
            throws SQLException;

    public void addDependentGroup(ComponentGroup g);

    public Set getDependentGroups();

    public ComponentGroup getKeyGroup();

    public Set getKeyComponentNames();

    public boolean canWrite();

    public boolean isDynamic();

    public boolean isPresent();

    public void setPresent(boolean present);

    public Map getSerializableMap();
}
