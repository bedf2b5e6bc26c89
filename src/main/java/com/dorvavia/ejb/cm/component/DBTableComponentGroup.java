package com.dorvavia.ejb.cm.component;

import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A ComponentGroup that represents values in one database table.
 * The table's key columns come from the given key source
 * ComponentGroup. If the preconditions for the key source ComponentGroup
 * are not met, the resulting group is empty. Once there are valid keys
 * in the key source group, the DBTableComponentGroup is automatically
 * updated.
 *
 */
public class DBTableComponentGroup extends ComponentGroupAdapter
{
    private static final String CLASS = DBTableComponentGroup.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * The source of the keys for this ComponentGroup.
     */
    protected ComponentGroup keyGroup;

    /**
     * The source of all connections.
     */
    protected DataSource dataSource;

    /**
     * The object that handles the communication with the database.
     */
    protected DBRowMap dbRowMap;

    /**
     * The names of the key fields.
     */
    protected HashSet keyColumns;

    /**
     * The names of the non-key fields.
     */
    protected HashSet valueColumns;

    /**
     * Has any value in the group been modified?
     */
    protected boolean hasChanged;

    /**
     * Is the current contents of this group valid? If the value of
     * the group gets changed, this member or one of its ancestors
     * gets invalidated.
     */
    protected boolean isValid;

    /**
     * Creates a ComponentGroup representing one row in a database table.<p>
     * If the constructor fails, the ComponentGroup itself is in an
     * unknown state which makes further use of it unpredictable.
     *
     * @param keyGroup the source specifying all referenced key values.
     * @param dataSource the source of all connections.
     * @param tableName the name of the table.
     * @param columnNames the names of all the columns in the table.
     * @param numberOfKeyColumns the number of key columns in the table.
     * @param canWrite the ComponentGroup is marked as read-only if this
     *	parameter is <CODE>false</CODE>
     */
    public DBTableComponentGroup(ComponentGroup keyGroup, DataSource dataSource,
	    String tableName, ArrayList columnNames, int numberOfKeyColumns,
	    boolean canWrite) throws SQLException {
	// The table name is passed to the superclass, and the group starts as not present.
	super(tableName, canWrite, false);

	if (logger.isLoggable(Level.FINER)) {
	    logger.entering(CLASS, "DBTableComponentGroup",
		    new Object[] { keyGroup, dataSource, tableName, columnNames,
			    new Integer(numberOfKeyColumns),
			    new Boolean(canWrite) });
	}

	this.keyGroup = keyGroup;
	this.dataSource = dataSource;
	// The first numberOfKeyColumns names become keys and the rest become values, which is the same
	// split DBRowMap uses. A count above the list size fails here, before DBRowMap checks the
	// range.
	keyColumns = new HashSet(columnNames.subList(0, numberOfKeyColumns));
	valueColumns = new HashSet(columnNames.subList(numberOfKeyColumns,
		columnNames.size()));

	dbRowMap = new DBRowMap(tableName, (String[]) columnNames.toArray(new String[0]),
		numberOfKeyColumns);
	hasChanged = false;
	isValid = true;

	// Registering with keyGroup lets changes to its values invalidate this group.
	keyGroup.addDependentGroup(this);
    }

    /**
     * Load the value of this group from the database, if possible.
     */
    public void load() throws SQLException {
	// Clearing first means stale values never survive when the keys are incomplete or no row
	// matches.
	clear();
	// keyGroup doubles as the key map. A load is attempted only when it holds every key column
	// name.
	if (keyGroup.keySet().containsAll(keyColumns)) {
	    dbRowMap.loadRow(dataSource, keyGroup, this);
	    isPresent = !isEmpty();
	}
	// The loaded values enter through put, which can set hasChanged. Resetting it keeps a freshly
	// loaded row from being written back by store.
	hasChanged = false;
	isValid = true;
    }

    /**
     * Write the current value of this group into the database.
     * Note that this method does <STRONG>not</STRONG> take care of
     * saving the ComponentGroup with dependent groups.
     */
    public void store() throws SQLException {
	// A read-only group or an unchanged group never writes.
	if (canWrite && hasChanged) {
	    if (keyGroup.keySet().containsAll(keyColumns)) {
		// isPresent decides between UPDATE and INSERT. After an insert, the next store updates
		// instead.
		if (isPresent) {
		    dbRowMap.storeRow(dataSource, keyGroup, this);
		} else {
		    dbRowMap.createRow(dataSource, keyGroup, this);
		    isPresent = true;
		}
	    }
	    hasChanged = false;
	}
    }

    /**
     * Delete this group and its dependent groups from the database.
     */
    public void delete() throws SQLException {
	if (canWrite && isPresent) {
	    // Dependent groups are deleted before this group's own row.
	    if (dependentGroups != null) {
		Iterator dependents = dependentGroups.iterator();

		while (dependents.hasNext()) {
		    ComponentGroup depGroup
					= (ComponentGroup)dependents.next();

		    depGroup.delete();
		}
	    }
	    if (keyGroup.keySet().containsAll(keyColumns)) {
		dbRowMap.deleteRow(dataSource, keyGroup);
	    }

	    clear();
	    isPresent = false;
	}
    }

    /**
     * Invalidate this group and all its dependents.
     */
    public void invalidate() {
	// Once invalid, repeated calls do nothing until load sets isValid again.
	if (isValid) {
	    isValid = false;
	    isPresent = false;
	    invalidateDependents(null);
	}
    }

    /**
     * Validate this group by reloading it if it is invalid.
     */
    public void validate() throws SQLException {
	if (!isValid) {
	    load();
	}
    }

    /**
     * Get the key source group of this group.
     */
    public ComponentGroup getKeyGroup() {
	return keyGroup;
    }

    /**
     * Return the key names of this group.
     */
    public Set getKeyComponentNames() {
	return keyColumns;
    }

    /**
     * Store an entry in this group. If the given key represents a valid
     * non-key column of this group, the group is marked as modified.
     */
    public Object put(Object name, Object value) {

	// The previous value is returned even when the write is ignored, for a key column or a
	// read-only group.
	Object oldVal = get(name);

	// Only non-key columns may be written to the database.
	if (canWrite && valueColumns.contains(name)) {
	    boolean valueChanged = false;

	    if (value != null) {
		// Values must be Strings. They are encoded before the comparison, so that the stored
		// encoded value is compared like with like.
		value = JDBCUtil.encodeString((String) value);

		valueChanged = !value.equals(oldVal);
	    }
	    else {
		valueChanged = oldVal != null;
	    }

	    super.put(name, value);

	    hasChanged = hasChanged || valueChanged;

	    if (valueChanged) {
		// Only dependents whose keys include this column are invalidated.
		invalidateDependents(name);
	    }
	}

	return oldVal;
    }

    /**
     * Remove an entry from this group. If <CODE>name</CODE> represents a
     * valid non-key column of this group, the entry is removed and the
     * dependent groups using it as key are invalidated.
     */
    public Object remove(Object name) {
	Object removed = null;

	if (canWrite && valueColumns.contains(name)) {
	    removed = super.remove(name);
	    // Removing an absent entry does not mark the group changed, but dependents using that
	    // column are still invalidated.
	    hasChanged = hasChanged || removed != null;
	    invalidateDependents(name);
	}
	return removed;
    }

    /**
     * Store all the values in the given Map in this group.
     * Only non-key column names will actually be used for the database.
     */
    public void putAll(Map map) {
	Iterator entries = map.entrySet().iterator();

	while (entries.hasNext()) {
	    Map.Entry entry = (Map.Entry)entries.next();
	    put(entry.getKey(), entry.getValue());
	}
    }

    /**
     * Invalidate any dependent group that uses either all or the given
     * component as key.
     */
    protected void invalidateDependents(Object name) {
	if (dependentGroups != null) {
	    Iterator dependents = dependentGroups.iterator();

	    while (dependents.hasNext()) {
		ComponentGroup depGroup = (ComponentGroup)dependents.next();

		// A null name invalidates every dependent, whatever its keys.
		if (name != null) {
		    Set depKeyNames = depGroup.getKeyComponentNames();

		    if (depKeyNames.contains(name)) {
			depGroup.invalidate();
		    }
		} else {
		    depGroup.invalidate();
		}
	    }
	}
    }
}
