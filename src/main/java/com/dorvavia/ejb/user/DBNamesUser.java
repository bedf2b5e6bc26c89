/*
 * Column and table name constants for the sessioninfo and registeredusers tables, used when
 * building SQL. They extend the shared names of DBNamesCM, so any implementer sees both sets of
 * constants.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.sql.DBNamesCM;

public interface DBNamesUser extends DBNamesCM {
    // sessioninfo table
    public static final String TABLE_SESSIONINFO =
        "sessioninfo";
    public static final String LOGIN_NAME =
        "loginname";
    public static final String SESSION_KEY =
        "sessionkey";
    public static final String SECURITY_LEVEL =
        "securitylevel";
    public static final String EXPIRE_TIME =
        "expiretime";

    // registeredusers
    public static final String TABLE_REGUSERS =
        "registeredusers";
    public static final String PASSWORD_HASH =
        "passwordhash";
    public static final String REG_TIME =
        "regtime";
    public static final String IS_LDAPUSER =
        "isldapuser";
    public static final String LASTLOGIN_TIME =
        "lastlogintime";
    public static final String NUM_LOGINS =
        "numlogins";
    /**
     * The constant is named IS_ACTIVE but the column string is active, so SQL written with the
     * constant uses that column name.
     */
    public static final String IS_ACTIVE =
        "active";
}
