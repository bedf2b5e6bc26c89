/*
 * Holds the SQL for the contentref table, where a row links an owning content version and an
 * attribute id to a target ref's major, minor and version; attribute ids map to a group and name
 * in the attributeid table.
 */
package com.dorvavia.ejb.cm.contentref;

import com.dorvavia.ejb.sql.DBNamesCM;

public interface ContentRefsSQL extends DBNamesCM {
	String INSERT_CONTENTREF_SQL = 
		"INSERT INTO contentref " +
		"(major,minor,version,attributeid,refmajor,refminor,refversion) " +
		"VALUES (?,?,?,?,?,?,?)";

	/**
	 * The column order here fixes the result set indexes read in loadThis.
	 */
	String SELECT_CONTENTREFS_SQL =
		"SELECT " +
			"ai.id,ai.attribgroup,ai.name," +
			"cr.refmajor,cr.refminor,cr.refversion " +
		"FROM contentref cr " +
		"INNER JOIN attributeid ai ON cr.attributeid=ai.id " +
		"WHERE cr.major=? AND cr.minor=? AND cr.version=?";

	/**
	 * Parameters: the new target major, minor and version, then the owning major, minor and
	 * version, then the attribute id.
	 */
	String UPDATE_CONTENTREF_SQL =
		"UPDATE contentref SET refmajor=?, refminor=?, refversion=? " +
		"WHERE " +
			"major=? AND minor=? AND version=? AND " +
			"attributeid=?";

	String DELETE_CONTENTREF_SQL =
		"DELETE FROM contentref " +
		"WHERE " +
			"major=? AND minor=? AND version=? AND " +
			"attributeid=?";

	String DELETE_ALL_CONTENTREFS_SQL =
		"DELETE FROM contentref " +
		"WHERE " +
			"major=? AND minor=? AND version=?";

	/**
	 * Looks up one ref by owning version plus group and name, joining attributeid to resolve the
	 * name.
	 */
	String SELECT_CONTENTREF_SQL =
		"SELECT " +
			"cr.refmajor,cr.refminor,cr.refversion " +
		"FROM contentref cr " +
		"INNER JOIN " +
			"attributeid ai ON " +
			"(cr.attributeid=ai.id) " +
		"WHERE " +
			"cr.major=? AND " +
			"cr.minor=? AND " +
			"cr.version=? AND " +
			"ai.attribgroup=? AND " +
			"ai.name=?";
}
