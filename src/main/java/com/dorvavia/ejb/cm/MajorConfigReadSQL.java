/*
 * SQL constants for reading the component and content reference versions of the latest committed
 * version of major config content.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.sql.DBNamesCM;

public interface MajorConfigReadSQL extends DBNamesCM{
    /**
     * Joins minorinfo to versioninfo on the latest committed version of branch 0; the parameters
     * are the major and then the minor, and each row gives the components version followed by the
     * content refs version.
     */
    public static final String SELECT_LATEST_COMMITTED_SQL =
        "SELECT vi.componentsversion, vi.contentrefsversion "+
        "FROM minorinfo mi INNER JOIN versioninfo vi "+
        "ON mi.major=vi.major "+
        "AND mi.minor=vi.minor "+
        "AND mi.latestcommitted=vi.version "+
        "WHERE mi.branch=0 "+
        "AND mi.major=? "+
        "AND mi.minor=?";

    /** 
     * Retrieve latest committed version information and the major id
     * for the major config content with the given major name.
     */
    public static final String SELECT_LATEST_COMMITTED_BY_NAME_SQL = 
        "SELECT vi.componentsversion, vi.contentrefsversion, mj.major "+
        "FROM minorinfo mi INNER JOIN versioninfo vi "+
        "ON mi.major=vi.major "+
        "AND mi.minor=vi.minor "+
        "AND mi.latestcommitted=vi.version "+
        "INNER JOIN majorinfo mj ON mi.minor=mj.major "+
        "WHERE mi.branch=0 "+
        "AND mi.major=? "+
        "AND mj.majorname=?";
}
