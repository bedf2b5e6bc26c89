/*
 * Upgrades the tables and reference rows of an existing database in place, one release step at a
 * time. upgrade rejects an unknown or inconsistent starting version and packs it into one int. It
 * then runs, oldest first on the caller's connection, each update_x_y_z whose threshold is above
 * that int. Most steps first ask a matching hasUpdate probe (a metadata lookup or a majorinfo
 * query) and log and skip when the change is already there; the 9.14.0 step throws instead. SQL
 * that differs per database is picked through JDBCUtil brand checks, and no commit or rollback is
 * issued here.
 */
package com.dorvavia.ejb.installation;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.IdCounter;
import com.dorvavia.ejb.sql.DbBrand;
import com.dorvavia.ejb.sql.JDBCUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds only static members; every step works solely through the Connection passed in, so the
 * caller owns that connection and its transaction state.
 */
public class DbUpgrade
{
    private static final Logger LOG = LogUtil.getLog();

    public final static String CONTENT_JNDI_NAME = "Content";

    /**
     * Names of the older per-kind next-id tables and their counter columns, which update_9_14_0
     * reads and drops; the attribute and tag tables are read through the literal column "nextid"
     * instead.
     */
    static String TABLE_TAG_ID_NEXT_ID = "tagidnextid";
    static String NEXT_TAGID = "nexttagid";

    static String TABLE_ATTRIBUTE_ID_NEXT_ID = "attributeidnextid";

    static String TABLE_ACL_NEXT_ID = "aclNextId";
    static String ACL_NEXT_ID = "nextId";

    static String TABLE_GROUP_NEXT_ID = "groupNextId";
    static String GROUP_NEXT_ID = "nextId";

    /**
     * Throws before touching any data when the version is unknown, fails a sanity check or is too
     * old. After that the steps are independent ifs in ascending order, so starting from 9.5 runs
     * every step from 9.6.0 onward.
     */
    public static void upgrade(Connection connection,
                               ProductVersion fromVersion)
        throws SQLException, TooOldForUpgradeException,
               IllegalArgumentException, IllegalStateException
    {
        if (fromVersion.isUnknown()) {
        		throw new IllegalArgumentException(
                "Can not perform an upgrade from an unknown version. See " +
                "earlier messages to get information on why the version is " +
                "unknown.");
        }

        // An uninstalled version while majorinfo exists means the recorded version and the data
        // disagree, so no step is attempted.
        if (fromVersion.isUninstalled() && hasAnyVersion(connection)) {
            throw new IllegalStateException
            ("Data version sanity check failed. The installationInfo table is present and says that " +
             "the version is '" + fromVersion + "' but there are Dorvavia tables present. "
             + " Maybe the installationInfo table was created in a prevoius 9.8 installation?"
             + " In that case the table should be dropped.");
        }
        
        // A start of 9.8 must already have the ContentLocal bean row that the 9.8.0 part 3 probe
        // looks for; without it the data is treated as older than claimed.
        if (fromVersion.getGeneration() == 9 &&
            fromVersion.getMajor() == 8 &&
            !hasUpdate_9_8_0_part3
            (connection)) {

            throw new IllegalStateException
            ("Data version sanity check failed. The installationInfo table is present and says that " +
             "the version is '" + fromVersion + "' the data is not 9.8."
             + " Maybe the installationInfo table was created in a prevoius 9.8 installation?"
             + " In that case the table should be dropped.");
        }
            
        
        // Generation goes in bits 24 and up, major in 16–23 and minor in 8–15, leaving the low
        // byte zero, so int order matches version order while each part fits its byte. Example:
        // 9.8.2 gives 150994944 + 524288 + 512 = 151519744.
        int version =
            (fromVersion.getGeneration() << 24) |
            (fromVersion.getMajor() << 16) |
            (fromVersion.getMinor() << 8);

        // 151191552 is (9 << 24) | (3 << 16), the packed form of 9.3.0 named in the message.
        if (version < 151191552) {
            throw new TooOldForUpgradeException
            ("Version too old for autmatic upgrade. Versions older than 9.3.0 has to be " +
             "manually upgraded to 9.3.0, see upgrade documentation.");
        }

        // 151584768 is (9 << 24) | (9 << 16), the packed 9.9.0; on SQL Server any start below it
        // is refused before any step runs.
        if (version < 151584768 &&
            JDBCUtil.isMsSqlServer(connection)) {
            throw new TooOldForUpgradeException
                ("Version too old for automatic upgrade. Upgrade on Microsoft SQL Server for" +
                 " Dorvavia versions earlier than 9.9.0 is not supported.");
        }

        // Each threshold is packed the same way and matches the step it guards: 151257856 is
        // 9.4.3, 151322624 is 9.5.0, 151388160 is 9.6.0, 151453696 is 9.7.0, 151519232 is 9.8.0,
        // 151912448 is 9.14.0, 167903232 is 10.2.0 and 168165376 is 10.6.0.
        if (version < 151257856) {
            update_9_4_3(connection);
        }

        if (version < 151322624) {
            update_9_5_0(connection);
        }

        if (version < 151388160) {
            update_9_6_0(connection);
        }

        if (version < 151453696) {
            update_9_7_0(connection);
        }

        if (version < 151519232) {
            update_9_8_0(connection);
        }

        if (version < 151912448) {
            // The start version is passed along only for the text of its consistency exceptions.
            update_9_14_0(connection, fromVersion);
        }

        if (version < 167903232) {
            update_10_2_0(connection);
        }

        if (version < 168165376) {
            update_10_6_0(connection);
        }
    }

    /**
     * Leads to one of three outcomes: skip when an AdaptedContentWrapper row exists, rename an
     * existing Alias row, or insert a new major 4 row.
     */
    public static void update_10_6_0(Connection connection) throws SQLException {
        if (hasUpdate_10_6_0_adaptedContentWrapperMajor(connection)) {
            LOG.info("Skipping 10.6.0 db update (new major 4), update already present in db.");
            return;
        }

        // The rename also requires major = 4, so an Alias row under another major is left
        // unchanged, and in that case no row is inserted either.
        if (hasUpdate_10_6_0_aliasMajor(connection)) {
            LOG.info("Makding 10.6.0 db update, renaming major 4 from 'Alias' to 'AdaptedContentWrapper'");

            PreparedStatement pstmt = null;

            try {
                String sql =
                        "UPDATE majorinfo set majorname = ? where majorname = ? and major = ?";

                pstmt = connection.prepareStatement(sql);

                pstmt.setString(1, "AdaptedContentWrapper");
                pstmt.setString(2, "Alias");
                pstmt.setInt(3, 4);

                pstmt.executeUpdate();
            } finally {
                JDBCUtil.close(pstmt);
            }
        } else {

            // Same bean names as major 3 from the 9.8.0 step; nextminor starts at 100, as in every
            // major row this class inserts.
            LOG.info("Making 10.4.0 db update, adding new major 4.");

            PreparedStatement pstmt = null;

            try {
                String sql =
                        "INSERT INTO majorinfo (major,nextminor,majorname,contenthomejndiname,contenthomeclassname,contentclassname) " +
                        "VALUES (?,?,?,?,?,?)";

                pstmt = connection.prepareStatement(sql);

                pstmt.setInt(1, 4);
                pstmt.setInt(2, 100);
                pstmt.setString(3, "AdaptedContentWrapper");
                pstmt.setString(4, "ContentLocal");
                pstmt.setString(5, "com.dorvavia.ejb.cm.ContentLocalHome");
                pstmt.setString(6, "com.dorvavia.ejb.cm.ContentLocal");

                pstmt.executeUpdate();
            } finally {
                JDBCUtil.close(pstmt);
            }
        }
    }

    /**
     * True when any majorinfo row is named Alias, whatever its major number.
     */
    private static boolean hasUpdate_10_6_0_aliasMajor(Connection connection) throws SQLException{
        boolean retValue = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            final String sql = "SELECT major FROM majorinfo WHERE majorname=?";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, "Alias");

            rs = pstmt.executeQuery();

            if (rs.next()) {
                retValue = true;
            }
        } finally {
            JDBCUtil.close(pstmt, rs);
        }
        return retValue;
    }

    /**
     * Checked first, so a completed rename or insert is not repeated and no second row is added.
     */
    private static boolean hasUpdate_10_6_0_adaptedContentWrapperMajor(Connection connection) throws SQLException {
        boolean retVal = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            final String sql = "SELECT major FROM majorinfo WHERE majorname=?";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, "AdaptedContentWrapper");

            rs = pstmt.executeQuery();

            if (rs.next()) {
                retVal = true;
            }
        } finally {
            JDBCUtil.close(pstmt, rs);
        }

        return retVal;
    }

    /**
     * Adds major 20 with the DiskFileStorage bean names unless a row with that name is already
     * present.
     */
    public static void update_10_2_0(Connection connection) throws SQLException {
        if (hasUpdate_10_2_0(connection)) {
            LOG.info("Skipping 10.2.0 db update (new major 20), update already present in db.");
            return;
        }

        LOG.info("Making 10.2.0 db update.");

        PreparedStatement pstmt = null;

        try {
            String sql =
            "INSERT INTO majorinfo (major,nextminor,majorname,contenthomejndiname,contenthomeclassname,contentclassname) " +
            "VALUES (?,?,?,?,?,?)";

            pstmt = connection.prepareStatement(sql);

            pstmt.setInt(1, 20);
            pstmt.setInt(2, 100);
            pstmt.setString(3, "DiskFileStorage");
            pstmt.setString(4, "DiskFileStorageLocal");
            pstmt.setString(5, "com.dorvavia.ejb.cm.DiskFileStorageLocalHome");
            pstmt.setString(6, "com.dorvavia.ejb.cm.DiskFileStorageLocal");

            pstmt.executeUpdate();
        } finally {
            JDBCUtil.close(pstmt);
        }
    }

    /**
     * Detects the 10.2.0 row by its majorname alone.
     */
    private static boolean hasUpdate_10_2_0(Connection connection)
        throws SQLException
    {
        boolean retVal = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            final String sql =
                "SELECT major FROM majorinfo WHERE majorname=?";

            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, "DiskFileStorage");

            rs = pstmt.executeQuery();

            if (rs.next()) {
                retVal = true;
            }
        } finally {
            JDBCUtil.close(pstmt, rs);
        }

        return retVal;
    }

    /**
     * Creates the event tables and the shared idcounters table, moves four old counters into
     * idcounters and seeds the event counter at 0. Unlike the other steps, finding its tables
     * already present raises IllegalStateException instead of skipping.
     */
    public static void update_9_14_0(Connection connection,
                                       ProductVersion fromVersion)
        throws SQLException
    {
        // Only eventinfoqueue is looked up, although the message names both tables.
        if (hasUpdate_9_14_0_part1(connection)) {
            throw new IllegalStateException
                ("DB is inconsistent, upgrading from " + fromVersion + " but " +
                 "table 'eventinfo' or 'eventinfoqueue' already exists.");
        }

        LOG.info("Making 9.14.0 db part 1 update.");

        //  Create the new table eventinfo
        if (JDBCUtil.isMySQL(connection)) {
            // MySQL tables get ENGINE = INNODB, Oracle uses NUMBER types, and every other database
            // gets the BIGINT/INTEGER form.
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfo (" +
                    "id BIGINT PRIMARY KEY NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major INTEGER NOT NULL, " +
                    "minor INTEGER NOT NULL, " +
                    "version INTEGER, " +
                    "timestamp BIGINT NOT NULL) ENGINE = INNODB");
        } else if (JDBCUtil.isOracle(connection)) {
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfo (" +
                    "id NUMBER(28) PRIMARY KEY NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major NUMBER(10) NOT NULL, " +
                    "minor NUMBER(10) NOT NULL, " +
                    "version NUMBER(10), " +
                    "timestamp NUMBER(28) NOT NULL)");
        } else {
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfo (" +
                    "id BIGINT PRIMARY KEY NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major INTEGER NOT NULL, " +
                    "minor INTEGER NOT NULL, " +
                    "version INTEGER, " +
                    "timestamp BIGINT NOT NULL)");
        }

        // Create the new table eventinfoqueue
        if (JDBCUtil.isMySQL(connection)) {
            // The queue's id is generated by the database, and each brand spells that differently:
            // AUTO_INCREMENT, SERIAL, identity, a sequence with a trigger, or GENERATED ALWAYS AS
            // IDENTITY.
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfoqueue (" +
                    "id INTEGER AUTO_INCREMENT PRIMARY KEY NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major INTEGER NOT NULL, " +
                    "minor INTEGER NOT NULL, " +
                    "version INTEGER, " +
                    "timestamp BIGINT NOT NULL) ENGINE = INNODB");
        } else if (JDBCUtil.isPostgreSQL(connection)) {
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfoqueue (" +
                    "id SERIAL NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major INTEGER NOT NULL, " +
                    "minor INTEGER NOT NULL, " +
                    "version INTEGER, " +
                    "timestamp BIGINT NOT NULL)");
        } else if (JDBCUtil.isMsSqlServer(connection)) {
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfoqueue (" +
                    "id int identity NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major INTEGER NOT NULL, " +
                    "minor INTEGER NOT NULL, " +
                    "version INTEGER, " +
                    "timestamp BIGINT NOT NULL)");
        } else if (JDBCUtil.isOracle(connection)) {
            // Oracle gets a plain INTEGER key here; the sequence and trigger that follow fill it
            // in.
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfoqueue (" +
                    "id INTEGER PRIMARY KEY NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major NUMBER(10) NOT NULL, " +
                    "minor NUMBER(10) NOT NULL, " +
                    "version NUMBER(10), " +
                    "timestamp NUMBER(28) NOT NULL)");

            JDBCUtil.executeUpdate(connection,
                    "CREATE SEQUENCE eventinfoqueue_id_seq");

            // The trigger uses the sequence to set :new.id before each insert, so it must be
            // created after both the table and the sequence.
            JDBCUtil.executeUpdate(connection,
                    "CREATE TRIGGER eventinfoqueue_id_trigger " +
                    "before insert on eventinfoqueue " +
                    " for each row" +
                    "   begin " +
                    "select eventinfoqueue_id_seq.nextval into    :new.id from dual; " +
                    "end;");
        } else {
            // GENERATED ALWAYS means inserts into eventinfoqueue on this branch must leave id out.
            JDBCUtil.executeUpdate(connection,
                    "CREATE TABLE eventinfoqueue (" +
                    "id INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY NOT NULL, " +
                    "eventtype INTEGER NOT NULL, " +
                    "viewid SMALLINT, " +
                    "major INTEGER NOT NULL, " +
                    "minor INTEGER NOT NULL, " +
                    "version INTEGER, " +
                    "timestamp BIGINT NOT NULL)");
        }

        // By this point both event tables were already created, so throwing here leaves them in
        // place.
        if (hasUpdate_9_14_0_part2(connection)) {
            throw new IllegalStateException
                ("DB is inconsistent, upgrading from " + fromVersion + " but " +
                 "table 'idcounters' already exists.");
        }

        LOG.info("Making 9.14.0 part 2 db update.");
        // Each idcounters row holds one counter: id is a COUNTER_TYPE_IDS value and nextid is that
        // counter's next value.
        if (JDBCUtil.isOracle(connection)) {
            JDBCUtil.executeUpdate(connection,
                     "CREATE TABLE idcounters ("
                   + "id NUMBER(10) PRIMARY KEY NOT NULL, "
                   + "nextid NUMBER(28) NOT NULL)");
        } else if (JDBCUtil.isMySQL(connection)) {
            JDBCUtil.executeUpdate(connection,
                     "CREATE TABLE idcounters ("
                   + "id INTEGER PRIMARY KEY NOT NULL, "
                   + "nextid BIGINT NOT NULL) ENGINE = INNODB");
        } else {
            JDBCUtil.executeUpdate(connection,
                     "CREATE TABLE idcounters ("
                   + "id INTEGER PRIMARY KEY NOT NULL, "
                   + "nextid BIGINT NOT NULL)");
        }

        // Extract acl's next id value and drop the old table   
        moveNextIdValueAndDropTable(
                connection,
                TABLE_ACL_NEXT_ID,
                ACL_NEXT_ID,
                IdCounter.COUNTER_TYPE_IDS.COUNTER_ACLID);

        // Extract attribute id's next id value and drop the old table   
        moveNextIdValueAndDropTable(
                connection,
                TABLE_ATTRIBUTE_ID_NEXT_ID,
                "nextid",
                IdCounter.COUNTER_TYPE_IDS.COUNTER_ATTRIBUTEID);

        // Extract group id's next id value and drop the old table   
        moveNextIdValueAndDropTable(
                connection,
                TABLE_GROUP_NEXT_ID,
                GROUP_NEXT_ID,
                IdCounter.COUNTER_TYPE_IDS.COUNTER_GROUPID);

        // Extract tag id's next id value and drop the old table
        moveNextIdValueAndDropTable(
                connection,
                TABLE_TAG_ID_NEXT_ID,
                "nextid",
                IdCounter.COUNTER_TYPE_IDS.COUNTER_TAGID);


        // Add a counter for the event info 'eventId' value
        JDBCUtil.executeUpdate(connection,
                new StringBuffer()
                .append("INSERT INTO idcounters (id, nextid ) VALUES (")
                .append(IdCounter.COUNTER_TYPE_IDS.COUNTER_EVENTINFO_ID.getValue())
                .append(", 0)")
                .toString());
    }

    /**
     * Copies one old counter into idcounters and drops its old table. It reads only the first row
     * of nextIdField, inserts (counterType value, that number), then drops the table. Example:
     * aclNextId.nextId = 5012 becomes the row (COUNTER_ACLID's value, 5012). idcounters must
     * already exist.
     */
    private static void moveNextIdValueAndDropTable(
            Connection connection,
            String nextIdTable,
            String nextIdField, IdCounter.COUNTER_TYPE_IDS counterType) throws SQLException {

        // The name found through metadata, not the literal, is used in both the SELECT and the
        // DROP.
        String tableName =
            JDBCUtil.getTableName(connection.getMetaData(), nextIdTable);
        PreparedStatement getNextIdStatement = connection.prepareStatement(
                new StringBuffer()
                .append("SELECT ")
                .append(nextIdField)
                .append(" FROM ")
                .append(tableName)
                .toString());

        ResultSet result = getNextIdStatement.executeQuery();
        // An empty old table raises SQLException after closing the query, before anything is
        // inserted or dropped.
        if (!result.next()) {
            JDBCUtil.close(getNextIdStatement, result);
            throw new SQLException(
                    new StringBuffer()
                        .append("No nextId value found for table ")
                        .append(tableName)
                        .toString());
        }

        // The value is read as an int and bound with setLong to fit the BIGINT/NUMBER(28) nextid
        // column.
        int nextIdValue = result.getInt(1);
        JDBCUtil.close(getNextIdStatement, result);

        String insertSql = "INSERT INTO idcounters (id, nextid) VALUES (?, ?)";
        PreparedStatement insertNextIdStatement = connection.prepareStatement(
                insertSql);
        insertNextIdStatement.setInt(1, counterType.getValue());
        insertNextIdStatement.setLong(2, nextIdValue);
        insertNextIdStatement.executeUpdate();
        JDBCUtil.close(insertNextIdStatement);

        // The drop comes after the insert, so the counter value is already in idcounters before
        // its source table is removed.
        LOG.info("Dropping table " + nextIdTable);
        JDBCUtil.executeUpdate(connection, new StringBuffer()
                .append("DROP TABLE ")
                .append(tableName)
                .toString());
    }

    /**
     * True when eventinfoqueue exists, meaning part 1 of 9.14.0 has already run.
     */
    private static boolean hasUpdate_9_14_0_part1(Connection connection)
        throws SQLException
    {
        boolean retVal = false;
        ResultSet rs = null;

        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            String tableName =
                JDBCUtil.getTableName(dbMetaData, "eventinfoqueue");

            if (tableName != null) {
                retVal = true;
            }
        } finally {
            JDBCUtil.close(rs);
        }

        return retVal;
    }

    /**
     * True when idcounters exists, meaning part 2 of 9.14.0 has already run.
     */
    private static boolean hasUpdate_9_14_0_part2(Connection connection)
        throws SQLException
    {
        boolean retVal = false;
        ResultSet rs = null;

        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            String tableName =
                JDBCUtil.getTableName(dbMetaData, "idcounters");

            if (tableName != null) {
                retVal = true;
            }
        } finally {
            JDBCUtil.close(rs);
        }

        return retVal;
    }

    /**
     * True only when sessioninfo.sessionkey is wider than 64, for example 128 after part 1 against
     * 64 from the 9.5.0 step. A missing table or column gives false.
     */
    private static boolean hasUpdate_9_8_0_part1(Connection connection)
        throws SQLException
    {
        boolean retVal = false;
        ResultSet rs = null;

        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            String tableName =
                JDBCUtil.getTableName(dbMetaData, "sessioninfo");

            if (tableName != null) {
                rs = dbMetaData.getColumns(null, null, tableName, "sessionkey");

                if (rs.next()) {
                    // COLUMN_SIZE is read as a string and parsed; a non-numeric value throws
                    // NumberFormatException.
                    int columnSize =
                        Integer.parseInt(rs.getString("COLUMN_SIZE"));

                    retVal = columnSize > 64;
                }
            }
        } finally {
            JDBCUtil.close(rs);
        }

        return retVal;
    }


    /**
     * Inverted check: the update counts as present when the datadictionary table is absent,
     * because part 2 consists of dropping it.
     */
    public static boolean hasUpdate_9_8_0_part2(Connection connection)
        throws SQLException
    {
        return (null == JDBCUtil.getTableName(connection.getMetaData(), "datadictionary"));
    }


    /**
     * True when any majorinfo row already names the ContentLocal bean; upgrade also uses this to
     * check the data behind a recorded 9.8 version.
     */
    public static boolean hasUpdate_9_8_0_part3(Connection connection)
        throws SQLException
    {
        ResultSet rs = null;
        Statement stmt = null;

        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(
                                   "SELECT contentclassname FROM majorinfo WHERE " +
                                   "contentclassname = 'com.dorvavia.ejb.cm.ContentLocal'");

            if (!rs.next()) {
                return false;
            }
            return true;
        } finally {
            JDBCUtil.close(stmt, rs);
        }
    }

    /**
     * Inverted check: true when no major-10 component still holds a handlerClassName value with
     * the old COM.DORVAVIA.CM.WORKFLOW.IMPL. prefix.
     */
    public static boolean hasUpdate_9_8_0_part4(Connection connection)
        throws SQLException
    {
        ResultSet rs = null;
        Statement stmt = null;

        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery
                ("SELECT c.value FROM component c INNER JOIN attributeid a ON " +
                 "(c.attributeid=a.id) WHERE c.major=10 and a.attribgroup=" +
                 "'dorvavia.WorkflowType' and a.name='handlerClassName' and " +
                 "c.value like 'COM.DORVAVIA.CM.WORKFLOW.IMPL.%'");

            if (!rs.next()) {
                return true;
            }
            return false;
        } finally {
            JDBCUtil.close(stmt, rs);
        }
    }

    /**
     * Looks for the major row whose majorname equals CONTENT_JNDI_NAME, the same value part 5
     * inserts.
     */
    public static boolean hasUpdate_9_8_0_part5(Connection connection)
            throws SQLException
    {
        boolean retVal = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            final String sql = "SELECT major FROM majorinfo WHERE majorname=?";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, CONTENT_JNDI_NAME);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                retVal = true;
            }
        } finally {
            JDBCUtil.close(pstmt, rs);
        }
        return retVal;
    }

    /**
     * Runs five parts, each guarded by its own probe, so parts done in an earlier run are skipped
     * while the rest still run.
     */
    public static void update_9_8_0(Connection connection) throws SQLException {
        if (hasUpdate_9_8_0_part1(connection)) {
            LOG.info(
                "Skipping 9.8.0 db update part 1 (size of sessionkey), " +
                "update already preseint in db.");
        } else {
            LOG.info("Making 9.8.0 db update part 1 (size of sessionkey).");

            // DB2 widens the column in place and keeps the rows. Other databases delete all
            // sessions and locks first, so the re-added NOT NULL column goes into an empty table.
            if (JDBCUtil.isDB2(connection)) {
                JDBCUtil.executeUpdates(connection,
                        Arrays.asList(
                                "ALTER TABLE sessioninfo ALTER sessionkey SET DATA TYPE VARCHAR(128)",
                                "ALTER TABLE contentlocks ALTER sessionkey SET DATA TYPE VARCHAR(128)"
                        ));
            } else {

                JDBCUtil.executeUpdates(connection,

                                        Arrays.asList(

                                            "DELETE FROM sessioninfo",
                                            "ALTER TABLE sessioninfo DROP COLUMN sessionkey",
                                            "ALTER TABLE sessioninfo ADD sessionkey VARCHAR(128) NOT NULL",

                                            "DELETE FROM contentlocks",
                                            "ALTER TABLE contentlocks DROP COLUMN sessionkey",
                                            "ALTER TABLE contentlocks ADD sessionkey VARCHAR(128)"));
            }
        }

        if (hasUpdate_9_8_0_part2(connection)) {
            LOG.info("Skipping 9.8.0 db update part 2 (dropping datadictionary), " +
                     "update already preseint in db.");

        } else {
            LOG.info("Making 9.8.0 db update part 2 (dropping datadictionary).");
            // The metadata-resolved name is used because the probe just confirmed the table exists
            // under that name.
            String tableName = JDBCUtil.getTableName(connection.getMetaData(), "datadictionary");

            JDBCUtil.executeUpdate(connection, "DROP TABLE " + tableName);
        }

        if (hasUpdate_9_8_0_part3(connection)) {
            LOG.info("Skipping 9.8.0 db update part 3 (new bean names), update already " +
                     "preseint in db.");

        } else {
            // Rewrites old server bean names to the new local bean names; Article rows also become
            // ContentLocal. Each UPDATE matches on the old contentclassname, so rows already
            // converted are not touched.
            LOG.info("Making 9.8.0 db update part 3 (new bean names).");

            JDBCUtil.executeUpdate(connection,
                                   "UPDATE majorinfo " +
                                   "SET " +
                                   " contenthomejndiname='ContentLocal'," +
                                   " contentclassname='com.dorvavia.ejb.cm.ContentLocal'," +
                                   " contenthomeclassname='com.dorvavia.ejb.cm.ContentLocalHome' " +
                                   "WHERE " +
                                   "contentclassname='com.dorvavia.cm.server.Content'");

            JDBCUtil.executeUpdate(connection,
                                   "UPDATE majorinfo " +
                                   "SET " +
                                   " contenthomejndiname='WorkflowLocal'," +
                                   " contentclassname='com.dorvavia.ejb.cm.workflow.WorkflowLocal'," +
                                   " contenthomeclassname='com.dorvavia.ejb.cm.workflow.WorkflowLocalHome' " +
                                   "WHERE " +
                                   "contentclassname='com.dorvavia.cm.server.Workflow'");

            JDBCUtil.executeUpdate(connection,
                                   "UPDATE majorinfo " +
                                   "SET " +
                                   " contenthomejndiname='WorkflowTypeLocal'," +
                                   " contentclassname='com.dorvavia.ejb.cm.workflow.WorkflowTypeLocal'," +
                                   " contenthomeclassname='com.dorvavia.ejb.cm.workflow.WorkflowTypeLocalHome' " +
                                   "WHERE " +
                                   "contentclassname='com.dorvavia.cm.server.WorkflowType'");

            JDBCUtil.executeUpdate(connection,
                                   "UPDATE majorinfo " +
                                   "SET " +
                                   " contenthomejndiname='UserDataLocal'," +
                                   " contentclassname='com.dorvavia.ejb.cm.UserDataLocal'," +
                                   " contenthomeclassname='com.dorvavia.ejb.cm.UserDataLocalHome' " +
                                   "WHERE " +
                                   "contentclassname='com.dorvavia.cm.server.UserData'");

            JDBCUtil.executeUpdate(connection,
                                   "UPDATE majorinfo " +
                                   "SET " +
                                   " contenthomejndiname='ContentLocal'," +
                                   " contentclassname='com.dorvavia.ejb.cm.ContentLocal'," +
                                   " contenthomeclassname='com.dorvavia.ejb.cm.ContentLocalHome' " +
                                   "WHERE " +
                                   "contentclassname='com.dorvavia.cm.server.Article'");
        }

        if (hasUpdate_9_8_0_part4(connection)) {
            LOG.info("Skipping 9.8.0 db update part 4 (workflow handler classes moved).");
        } else {
            LOG.info("Making 9.8.0 db update part 4 (workflow handler classes moved).");
            ResultSet rs = null;
            Statement stmt = null;
            int attributeid = -1;

            try {
                stmt = connection.createStatement();
                rs = stmt.executeQuery
                    ("SELECT id FROM attributeid WHERE attribgroup=" +
                     "'dorvavia.WorkflowType' and name='handlerClassName'");

                // The part 4 probe found rows joined to this attribute, so it is expected to be
                // here.
                if (!rs.next()) {
                    throw new IllegalStateException(
                        "Could not find attribute id for <dorvavia.WorkflowType," +
                        "handlerClassName>, but it was there before.");
                }

                attributeid = rs.getInt(1);
            } finally {
                JDBCUtil.close(stmt, rs);
            }

            // value stores the upper-cased qualified class name and longvalue keeps the original
            // case.
            String[] classes = new String[] {
                "NoWorkflowWorkflowHandler",
                "WorkflowCondition",
                "WorkflowTransition",
                "WorkflowOperation",
                "WorkflowHandlerBase",
                "SimpleWorkflowHandler",
                "ComponentWorkflowHandler",
                "TestWorkflowHandlers"
            };

            // Example for SimpleWorkflowHandler: value
            // COM.DORVAVIA.CM.WORKFLOW.IMPL.SIMPLEWORKFLOWHANDLER becomes
            // COM.DORVAVIA.EJB.CM.WORKFLOW.SIMPLEWORKFLOWHANDLER, and longvalue becomes
            // com.dorvavia.ejb.cm.workflow.SimpleWorkflowHandler.
            for (int i = 0; i < classes.length; i++) {
                JDBCUtil.executeUpdate(connection,
                                       "UPDATE component SET" +
                                       "  value='COM.DORVAVIA.EJB.CM.WORKFLOW." + classes[i].toUpperCase() + "'" +
                                       ", longvalue='com.dorvavia.ejb.cm.workflow." + classes[i] + "'" +
                                       " WHERE " +
                                       "  major=10" +
                                       "  and attributeid=" + attributeid +
                                       "  and value='COM.DORVAVIA.CM.WORKFLOW.IMPL." +
                                       classes[i].toUpperCase() + "'");
            }
        }

        // Part 5 is last, so this early return only skips the insert below.
        if (hasUpdate_9_8_0_part5(connection)) {
                LOG.info("Skipping 9.8.0 db update part 5 (new generic content major).");
                return;
        }

        LOG.info("Making 9.8.0 db update part 5 (new generic content major).");

        PreparedStatement pstmt = null;

        try {
            String sql = "INSERT INTO majorinfo (major,nextminor,majorname,contenthomejndiname,contenthomeclassname,contentclassname) " +
                    "VALUES (?,?,?,?,?,?)";

            pstmt = connection.prepareStatement(sql);

            // Adds major 3 with the generic ContentLocal bean names and nextminor 100.
            pstmt.setInt(1, 3);
            pstmt.setInt(2, 100);
            pstmt.setString(3, CONTENT_JNDI_NAME);
            pstmt.setString(4, "ContentLocal");
            pstmt.setString(5, "com.dorvavia.ejb.cm.ContentLocalHome");
            pstmt.setString(6, "com.dorvavia.ejb.cm.ContentLocal");

            pstmt.executeUpdate();
        } finally {
            JDBCUtil.close(pstmt);
        }

    }

    /**
     * True when a majorinfo row named LayoutElement exists.
     */
    public static boolean hasUpdate_9_7_0(Connection connection)
        throws SQLException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            final String sql =
                "SELECT major FROM majorinfo WHERE majorname=?";

            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, "LayoutElement");

            rs = pstmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

            return true;
        } finally {
            JDBCUtil.close(pstmt, rs);
        }
    }

    /**
     * Adds major 7 with the old server bean names; when the upgrade starts below 9.8.0 the 9.8.0
     * part 3 rewrite, which runs later, then converts this row to ContentLocal.
     */
    public static void update_9_7_0(Connection connection)
        throws SQLException
    {
        if (hasUpdate_9_7_0(connection)) {
            LOG.info("Skipping 9.7.0 db update, update already preseint in db.");

            return;
        }

        LOG.info("Making 9.7.0 db update.");

        PreparedStatement pstmt = null;

        try {
            String sql = "INSERT INTO majorinfo (major,nextminor,majorname,contenthomejndiname," +
                    "contenthomeclassname,contentclassname) " +
                    "VALUES (?,?,?,?,?,?)";

            pstmt = connection.prepareStatement(sql);

            pstmt.setInt(1, 7);
            pstmt.setInt(2, 100);
            pstmt.setString(3, "LayoutElement");
            pstmt.setString(4, "Content");
            pstmt.setString(5, "com.dorvavia.cm.server.ContentHome");
            pstmt.setString(6, "com.dorvavia.cm.server.Content");

            pstmt.executeUpdate();
        } finally {
            JDBCUtil.close(pstmt);
        }
    }

    /**
     * True when a majorinfo row named Community exists.
     */
    public static boolean hasUpdate_9_6_0(Connection connection)
        throws SQLException
    {
        boolean retVal = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            final String sql =
                "SELECT major FROM majorinfo WHERE majorname=?";

            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, "Community");

            rs = pstmt.executeQuery();

            if (rs.next()) {
                retVal = true;
            }
        } finally {
            JDBCUtil.close(pstmt, rs);
        }
        
        return retVal;
    }

    /**
     * Adds major 19 named Community with the old server bean names, which the 9.8.0 part 3 rewrite
     * also converts when it runs later.
     */
    public static void update_9_6_0(Connection connection)
        throws SQLException
    {
        if (hasUpdate_9_6_0(connection)) {
            LOG.info("Skipping 9.6.0 db update, update already " +
                     "preseint in db.");

            return;
        }

        LOG.info("Making 9.6.0 db update.");

        PreparedStatement pstmt = null;

        try {
            String sql =
                "INSERT INTO majorinfo (major,nextminor,majorname," +
                "contenthomejndiname," +
                "contenthomeclassname,contentclassname) " +
                "VALUES (?,?,?,?,?,?)";

            pstmt = connection.prepareStatement(sql);

            pstmt.setInt(1, 19);
            pstmt.setInt(2, 100);
            pstmt.setString(3, "Community");
            pstmt.setString(4, "Content");
            pstmt.setString(5, "com.dorvavia.cm.server.ContentHome");
            pstmt.setString(6, "com.dorvavia.cm.server.Content");

            pstmt.executeUpdate();
        } finally {
            JDBCUtil.close(pstmt);
        }
    }

    /**
     * True only when sessioninfo has exactly the three columns loginname, sessionkey and
     * expiretime; a missing table or any extra column gives false.
     */
    public static boolean hasUpdate_9_5_0(Connection connection)
    throws SQLException
    {
        boolean retVal = false;
        ResultSet rs = null;

        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            String tableName = JDBCUtil.getTableName(dbMetaData, "sessioninfo");
            
            if (tableName != null) {
                rs = dbMetaData.getColumns(null, null, tableName, "%");

                Set names = new HashSet();
                while (rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    // Names are lower-cased so drivers that report upper-case column names still
                    // match.
                    names.add(columnName.toLowerCase());
                }

                if (names.size() == 3 &&
                    names.contains("loginname") &&
                    names.contains("sessionkey") &&
                    names.contains("expiretime")) {

                    retVal = true;
                }
            }
        } finally {
            JDBCUtil.close(rs);
        }
        
        return retVal;
    }

    /**
     * Rebuilds the user and session tables, repoints majorinfo, then copies time-state components,
     * in that order. There is one probe for the whole step, none per sub-step.
     */
    public static void update_9_5_0(Connection connection)
        throws SQLException
    {
        if (hasUpdate_9_5_0(connection)) {
            LOG.info("Skipping 9.5.0 db update, update already preseint in db.");

            return;
        }

        LOG.info("Making 9.5.0 db update.");

        tablesRemake_9_5_0(connection);
        
        majorinfoUpdate_9_5_0(connection);

        upgradeTimeState_9_5_0(connection);
    }

    /**
     * True when versioninfo has an index named versioninfoChangeIndex or viChangeIdx, compared
     * ignoring case; stops at the first match.
     */
    public static boolean hasUpdate_9_4_3(Connection connection)
        throws SQLException
    {
        boolean retVal = false;
        ResultSet rs = null;

        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            String tableName = JDBCUtil.getTableName(dbMetaData, "versioninfo");

            if (tableName != null) {
                // unique = false asks for all indexes, not just unique ones; approximate = true
                // lets the driver return cached statistics.
                rs = dbMetaData.getIndexInfo(null, null, tableName, false, true);

                while (!retVal && rs.next()) {
                    String indexName = rs.getString("INDEX_NAME");
                    if ("versioninfoChangeIndex".equalsIgnoreCase(indexName) ||
                        "viChangeIdx".equalsIgnoreCase(indexName)) {

                        retVal = true;
                    }
                }
            }
        } finally {
            JDBCUtil.close(rs);
        }

        return retVal;
    }

    /**
     * Adds viChangeIdx on versioninfo (major, committed, version) unless one of the recognised
     * index names is already present.
     */
    public static void update_9_4_3(Connection connection)
        throws SQLException
    {
        if (hasUpdate_9_4_3(connection)) {
            LOG.info("Skipping 9.4.3 db update, update already preseint in db.");

            return;
        }

        LOG.info("Making 9.4.3 db update.");

        JDBCUtil.executeUpdate(connection,
                               "CREATE INDEX viChangeIdx ON versioninfo " +
                               "(major, committed, version)");
    }

    /**
     * Starts true and turns false only when majorinfo exists and has a clientwrapperclassname
     * column, so a missing majorinfo also yields true.
     */
    public static boolean hasUpdate_9_3_0(Connection connection)
        throws SQLException
    {
        boolean retVal = true;
        ResultSet rs = null;

        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            String tableName = JDBCUtil.getTableName(dbMetaData, "majorinfo");

            if (tableName != null) {
                rs = dbMetaData.getColumns(null, null, tableName, "%");

                while (retVal && rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    if ("clientwrapperclassname".equalsIgnoreCase(columnName)) {
                        retVal = false;
                    }
                }
            }
        } finally {
            JDBCUtil.close(rs);
        }

        return retVal;
    }

    /**
     * The presence of majorinfo alone counts as an existing installation.
     */
    public static boolean hasAnyVersion(Connection connection)
            throws SQLException
    {
        return (null != JDBCUtil.getTableName(connection.getMetaData(), "majorinfo"));
    }

    /**
     * Drops sessionInfoIdx first and recreates it at the end of either branch. DB2 copies
     * registeredusers through a renamed table, keeping only the listed columns, and recreates
     * sessioninfo empty. Other databases alter the tables in place, deleting sessions before
     * adding the NOT NULL loginname column.
     */
    private static void tablesRemake_9_5_0(Connection connection) throws SQLException {
        JDBCUtil.dropIndex(connection, new DbBrand(connection), "sessioninfo", "sessionInfoIdx");

        if (JDBCUtil.isDB2(connection)) {
            JDBCUtil.executeUpdates(
                connection,
                Arrays.asList(
                    "RENAME TABLE registeredusers TO oldregusers",
                    "CREATE TABLE registeredusers ("
                         + "loginname VARCHAR(64) NOT NULL, "
                         + "passwordhash VARCHAR(64) NOT NULL, "
                         + "regtime INTEGER NOT NULL, "
                         + "isldapuser INTEGER DEFAULT 0, "
                         + "lastlogintime INTEGER DEFAULT 0, "
                         + "numlogins INTEGER DEFAULT 0, "
                         + "active INTEGER DEFAULT 0)",
                    "INSERT INTO registeredusers "
                         + "SELECT loginname,passwordhash,regtime,isldapuser,"
                         + "lastlogintime,numlogins,active FROM oldregusers",
                    "DROP TABLE oldregusers",
                    "CREATE UNIQUE INDEX regloginnameIdx ON registeredusers "
                          + "(loginname)",
                    "ALTER TABLE contentlocks ALTER sessionkey SET DATA TYPE VARCHAR(64)",
                    "DROP TABLE sessioninfo",
                    "CREATE TABLE sessioninfo ("
                         + "loginname VARCHAR(64) NOT NULL, "
                         + "sessionkey VARCHAR(64) NOT NULL, "
                         + "expiretime INTEGER NOT NULL)",
                    "CREATE INDEX sessionInfoIdx ON sessioninfo "
                        + "(loginname)"));
        } else {
        JDBCUtil.executeUpdates(
                connection,
                Arrays.asList(
                "ALTER TABLE registeredusers DROP COLUMN userminor",
                "ALTER TABLE registeredusers DROP COLUMN domainflag",
                "ALTER TABLE registeredusers DROP COLUMN activeSecure",
                "ALTER TABLE contentlocks DROP COLUMN sessionkey",
                "ALTER TABLE contentlocks ADD sessionkey VARCHAR(64)",
                "DELETE FROM sessioninfo",
                "ALTER TABLE sessioninfo DROP COLUMN userminor",
                "ALTER TABLE sessioninfo DROP COLUMN securitylevel",
                "ALTER TABLE sessioninfo ADD loginname VARCHAR(64) NOT NULL",
                "ALTER TABLE sessioninfo DROP COLUMN sessionkey",
                "ALTER TABLE sessioninfo ADD sessionkey VARCHAR(64) NOT NULL",
                "CREATE INDEX sessionInfoIdx ON sessioninfo (loginname)"));
        }
    }

    /**
     * Points every major except 10, 11 and 18 at the generic Content bean. If no row matches, for
     * example an empty majorinfo, it throws SQLException.
     */
    private static void majorinfoUpdate_9_5_0(Connection connection)
            throws SQLException {
        PreparedStatement pstmt = null;
        try {
            String sql =
                "UPDATE majorinfo SET contenthomejndiname=?, " +
                "contenthomeclassname=?, " +
                "contentclassname=? WHERE major != 10 AND major != 11 AND " +
                "major != 18";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, "Content");
            pstmt.setString(2, "com.dorvavia.cm.server.ContentHome");
            pstmt.setString(3, "com.dorvavia.cm.server.Content");

            int updates = pstmt.executeUpdate();

            if (updates == 0) {
                throw new SQLException
                    ("No rows updated when executing '" + sql + "'.");
            }
        } finally {
            JDBCUtil.close(pstmt);
        }
    }

    /**
     * For each dorvavia.TimeState component stored at version -1 on an object whose
     * componentsversion is 0 or more, inserts a copy at version = componentsversion.
     */
    private static void upgradeTimeState_9_5_0(Connection connection) throws SQLException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            String sql =
                "SELECT  v.major,v.minor,v.componentsversion,c.attributeid,c.value,c.longvalue " +
                "FROM component c " +
                "INNER JOIN versioninfo v ON (c.major=v.major AND c.minor=v.minor) " +
                "INNER JOIN attributeid a ON (c.attributeid=a.id) " +
                "WHERE attribgroup='dorvavia.TimeState' AND c.version = -1 AND v.componentsversion >= 0";

            pstmt = connection.prepareStatement(sql);

            rs = pstmt.executeQuery();

            // Keys of rows already inserted, to skip duplicates.
            HashSet distincter = new HashSet();

            while (rs.next()) {
                int major = rs.getInt(1);
                int minor = rs.getInt(2);
                int componentsversion = rs.getInt(3);
                int attributeid = rs.getInt(4);
                String value = rs.getString(5);
                String longvalue = rs.getString(6);

                String key = major + "." + minor + "." + componentsversion + "." + attributeid;

                if (!distincter.add(key)) {
                    // Row already present.
                    continue;
                }

                insertComponent_9_5_0(
                    connection, major, minor, componentsversion, attributeid, value, longvalue);
            }
        } finally {
            JDBCUtil.close(pstmt, rs);
        }
    }

    /**
     * Inserts one component row with its own prepared statement, which is closed in finally even
     * when the insert fails.
     */
    private static void insertComponent_9_5_0(Connection connection,
                                       int major,
                                       int minor,
                                       int version,
                                       int attributeid,
                                       String value,
                                       String longvalue)
        throws SQLException
    {
        String sql =
            "INSERT INTO component (major,minor,version,attributeid,value,longvalue) " +
            "VALUES (?,?,?,?,?,?)";

        PreparedStatement pstmt = null;

        try {
            pstmt = connection.prepareStatement(sql);

            pstmt.setInt(1, major);
            pstmt.setInt(2, minor);
            pstmt.setInt(3, version);
            pstmt.setInt(4, attributeid);
            pstmt.setString(5, value);
            pstmt.setString(6, longvalue);

            pstmt.executeUpdate();
        } finally {
            JDBCUtil.close(pstmt);
        }
    }
}
