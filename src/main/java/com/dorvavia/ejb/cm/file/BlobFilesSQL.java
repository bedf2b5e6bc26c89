package com.dorvavia.ejb.cm.file;

import com.dorvavia.ejb.sql.DBNamesCM;

/**
 * SQL definitions for accessing files in database.
 */
public interface BlobFilesSQL extends DBNamesCM {
    // insert into contentfile table
    public static final String INSERT_SQL = "INSERT INTO contentfile (major,minor,version,path,filedata,lastmodified) VALUES (?,?,?,?,?,?)";

    // copy entire directory table (no blob handling)
    public static final String COPY_SQL = "INSERT INTO contentfile (major,minor,version,path,filedata,lastmodified)"
            + " SELECT ?,?,?,path,filedata,lastmodified FROM contentfile WHERE major=? AND minor=? AND version=?";

    // copy entire directory table (DB2 data type handling)
    public static final String COPY_DB2 = "INSERT INTO contentfile (major,minor,version,path,filedata,lastmodified)"
            + " SELECT CAST (? AS INTEGER),CAST (? AS INTEGER),CAST (? AS INTEGER),path,filedata,lastmodified"
            + " FROM contentfile WHERE major=? AND minor=? AND version=?";

    // select file blob
    public static final String SELECT_FILE_SQL = "SELECT filedata FROM contentfile WHERE major=? AND minor=? AND version=? AND path=?";

    // select all files
    public static final String SELECT_ALL_FILES_SQL = "SELECT path,filedata,lastmodified FROM contentfile"
            + " WHERE major=? AND minor=? AND version=? ORDER BY path";

    // select all fileinfos (incl. length of blob field)
    public static final String SELECT_ALL_FILEINFOS_SQL = "SELECT path,LENGTH(filedata),lastmodified FROM contentfile"
            + " WHERE major=? AND minor=? AND version=? ORDER BY path";

    // select all fileinfos (incl. length of blob field) for SqlServer
    public static final String SELECT_ALL_FILEINFOS_MSSQL = "SELECT path,DATALENGTH(filedata),lastmodified FROM contentfile"
            + " WHERE major=? AND minor=? AND version=? ORDER BY path";

    // select all fileinfos (incl. the blob field itself) for Postgres
    public static final String SELECT_ALL_FILEINFOS_POSTGRESSQL = "SELECT path,filedata,lastmodified FROM contentfile"
            + " WHERE major=? AND minor=? AND version=? ORDER BY path";

    // update file blob
    public static final String UPDATE_SQL = "UPDATE contentfile SET filedata=?, lastmodified=?"
            + " WHERE major=? AND minor=? AND version=? AND path=?";

    // update last modified date
    public static final String UPDATE_LASTMODIFIED_SQL = "UPDATE contentfile SET lastmodified=?"
            + " WHERE major=? AND minor=? AND version=? AND path=?";

    // delete file
    public static final String DELETE_SQL = "DELETE FROM contentfile WHERE major=? AND minor=? AND version=? AND path=?";
}
