package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.sql.DBNamesCM;

/**
 * SQL used by the CM service.
 */
public interface CMServiceSQL extends DBNamesCM {
    /**
     * The bound time is inclusive; rows come oldest commit first, limited to versions -1 and -5.
     */
    String SELECT_CHANGED_VERSIONINFO = "SELECT major,minor,version FROM versioninfo " + "WHERE committed >= ? AND (version = -1 OR version = -5) ORDER BY committed ASC";
}
