/*
 * Positional JDBC statements for five metadata tables: minorinfo, taginfo, versioninfo,
 * contentlocks and externalids. Each statement keys its rows by the content's major and minor plus
 * one more column, except SELECT_ACTIVE_LOCKS_SQL and SEARCH_EXTERNALID_SQL. Callers bind the ?
 * markers in the order they appear in each string. Interface fields are implicitly public static
 * final, so any class implementing this interface can use the names directly.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.sql.DBNamesCM;

/**
 * Definition of SQL statements for the content meta data tables.
 */
public interface ContentMetaDataSQL extends DBNamesCM
{
    /**
     * Binds five values: major, minor, branch, latestcommitted, latestversion.
     */
    static final String INSERT_MINORINFO_SQL =
    "INSERT INTO minorinfo (major,minor,branch,latestcommitted,latestversion) VALUES (?,?,?,?,?)";

    /**
     * The inner join to tagid drops branches with no tagid row. The left outer join keeps a branch
     * that has no matching taginfo row, leaving that tag's columns null.
     */
    static final String SELECT_MINORINFO_SQL =
    "SELECT latestcommitted,latestversion,branch,name,version FROM minorinfo mi INNER JOIN tagid tid ON (mi.branch=tid.id) LEFT OUTER JOIN taginfo tag ON (mi.major=tag.major AND mi.minor=tag.minor AND mi.branch=tag.tagid) WHERE mi.major=? AND mi.minor=?";

    static final String UPDATE_MINORINFO_SQL =
    "UPDATE minorinfo SET latestcommitted=?, latestversion=? WHERE major=? AND minor=? AND branch=?";

    static final String DELETE_MINORINFO_SQL =
    "DELETE FROM minorinfo WHERE major=? AND minor=? AND branch=?";


    static final String INSERT_TAGINFO_SQL =
    "INSERT INTO taginfo (major,minor,tagid,version) VALUES (?,?,?,?)";

    /**
     * Each tag row is joined to tagid to get its name.
     */
    static final String SELECT_TAGINFO_SQL =
    "SELECT tagid,version,name FROM taginfo tag INNER JOIN tagid tid ON (tag.tagid=tid.id) WHERE major=? AND minor=?";

    static final String UPDATE_TAGINFO_SQL =
    "UPDATE taginfo SET version=? WHERE major=? AND minor=? AND tagid=?";

    static final String DELETE_TAGINFO_SQL =
    "DELETE FROM taginfo WHERE major=? AND minor=? AND tagid=?";


    /**
     * Eleven markers, bound in the listed column order.
     */
    static final String INSERT_VERSIONINFO_SQL =
    "INSERT INTO versioninfo (major,minor,version,createdonbranch,previousversion,componentsversion,contentrefsversion,filesversion,committed,workflowapproved,createdby) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    static final String SELECT_VERSIONINFOS_SQL =
    "SELECT version,createdonbranch,previousversion,componentsversion,contentrefsversion,filesversion,committed,workflowapproved,createdby,committedby,approvedby FROM versioninfo WHERE major=? AND minor=?";

    /**
     * Returns a row only when that exact version exists.
     */
    static final String VERSIONINFO_EXISTS_SQL =
    "SELECT version FROM versioninfo WHERE major=? AND minor=? AND version=?";

    /**
     * Seven SET values come first, then the three key values major, minor and version.
     */
    static final String UPDATE_VERSIONINFO_SQL =
    "UPDATE versioninfo SET componentsversion=?, contentrefsversion=?, filesversion=?, committed=?, workflowapproved=?, committedby=?, approvedby=? WHERE major=? AND minor=? AND version=?";

    /**
     * Changes only the committed column of one version row.
     */
    static final String TOUCH_VERSIONINFO_SQL =
    "UPDATE versioninfo SET committed=? WHERE major=? AND minor=? AND version=?";

    static final String DELETE_VERSIONINFO_SQL =
    "DELETE FROM versioninfo WHERE major=? AND minor=? AND version=?";


    /**
     * The update and delete below key on major and minor only, so a content entry has one lock row
     * whatever its version.
     */
    static final String INSERT_CONTENTLOCK_SQL =
    "INSERT INTO contentlocks (major,minor,version,userid,sessionkey,locktimeouttime) VALUES (?,?,?,?,?,?)";

    static final String SELECT_CONTENTLOCK_SQL =
    "SELECT version,userid,sessionkey,locktimeouttime FROM contentlocks WHERE major=? AND minor=?";

    /**
     * Scans every content entry for rows whose locktimeouttime is greater than the bound value.
     */
    static final String SELECT_ACTIVE_LOCKS_SQL =
    "SELECT major,minor,userid,sessionkey,locktimeouttime FROM contentlocks WHERE locktimeouttime> ?";

    static final String UPDATE_CONTENTLOCK_SQL =
    "UPDATE contentlocks SET version=?, userid=?, sessionkey=?, locktimeouttime=? WHERE major=? AND minor=?";

    /**
     * Removes the single lock row of a content entry.
     */
    static final String DELETE_CONTENTLOCK_SQL =
    "DELETE FROM contentlocks WHERE major=? AND minor=?";


    static final String SELECT_EXTERNALID_SQL =
    "SELECT externalid FROM externalids WHERE major=? AND minor=?";

    static final String DELETE_EXTERNALID_SQL =
    "DELETE FROM externalids WHERE major=? AND minor=?";

    static final String INSERT_EXTERNALID_SQL =
    "INSERT INTO externalids (major,minor,externalid) VALUES (?,?,?)";

    /**
     * Reverse lookup that returns the major and minor stored with a given external id.
     */
    static final String SEARCH_EXTERNALID_SQL =
    "SELECT major,minor FROM externalids WHERE externalid=?";


    /**
     * Length limit of 128 for external id values; none of these statements enforces it.
     */
    static final int EXTERNALID_MAXLEN = 128;
}
