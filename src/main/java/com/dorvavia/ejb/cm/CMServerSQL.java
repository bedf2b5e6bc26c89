/*
 * SQL constants for reading content data versions and finding user content by login name.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.sql.DBNamesCM;

public interface CMServerSQL extends DBNamesCM {

    /**
     * Takes major and minor; joins minorinfo's latestcommitted to versioninfo, restricted to
     * branch 0.
     */
    public static final String SELECT_DATA_VERSIONS_LATEST_COMMITTED_SQL = "SELECT vi.componentsversion, "
            + "vi.contentrefsversion FROM minorinfo mi "
            + "INNER JOIN versioninfo vi ON (mi.major=vi.major AND mi.minor=vi.minor "
            + "AND mi.latestcommitted=vi.version) WHERE mi.branch=0 AND mi.major=? AND mi.minor=?";

    /**
     * Takes major, minor and an explicit version number.
     */
    public static final String SELECT_DATA_VERSIONS_EXPLICIT_VERSION_SQL = "SELECT vi.componentsversion, "
            + "vi.contentrefsversion FROM versioninfo vi WHERE vi.major=? AND "
            + "vi.minor=? AND vi.version=?";

    /**
     * Takes a major and a login name; returns the minor and latest committed version of branch-0
     * content holding that user loginName component.
     */
    public static final String SELECT_CONTENT_ID_BY_USER_LOGIN_NAME = "SELECT mi.minor,mi.latestcommitted FROM minorinfo mi "
            + "INNER JOIN component cp ON cp.major=mi.major AND cp.minor=mi.minor "
            + "INNER JOIN attributeid ai ON ai.id=cp.attributeid "
            + "WHERE cp.major=? AND cp.value=? AND ai.attribgroup='user' AND ai.name='loginName' AND "
            + "mi.branch=0";

}
