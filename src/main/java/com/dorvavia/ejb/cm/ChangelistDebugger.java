/*
 * Reads rows from the eventinfo table over a JDBC connection handed in by the creator, selecting
 * either events after a timestamp or events after an event id, and maps each row to a
 * StdEventInfo. Both query methods prepare a statement, cap its row count and pass it to
 * readEvents, which closes the statement and result set; the connection stays open across calls
 * until close() is called. SQLExceptions are converted to EJB exceptions by SqlExceptionHandler.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.sql.DBNamesCM;
import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Debugging helper that reads events from the changelist.
 */
public class ChangelistDebugger implements DBNamesCM {
    private static final String SELECT_EVENTS = "SELECT id,major,minor,version,eventtype,viewid,timestamp FROM "
            + "eventinfo";
    /**
     * Strict greater-than with ordering by id, so passing the last seen id returns only newer
     * events, oldest first.
     */
    private static final String SELECT_EVENTS_BY_TIME = SELECT_EVENTS + " WHERE timestamp > ? ORDER BY id";
    private static final String SELECT_EVENTS_BY_ID = SELECT_EVENTS + " WHERE id > ? ORDER BY id";
    Connection _connection;

    ChangelistDebugger(Connection connection) {
        _connection = connection;
    }

    public List getEventsByTime(long timestamp, int maxRows) {
        try {
            PreparedStatement preparedStatement = _connection
                    .prepareStatement(SELECT_EVENTS_BY_TIME);
            preparedStatement.setLong(1, timestamp);
            // Caps the result at maxRows rows; under JDBC a value of zero means no limit.
            preparedStatement.setMaxRows(maxRows);

            return readEvents(preparedStatement);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    public List getEventsById(int id, int maxRows) {
        try {
            PreparedStatement preparedStatement = _connection
                    .prepareStatement(SELECT_EVENTS_BY_ID);
            preparedStatement.setInt(1, id);
            preparedStatement.setMaxRows(maxRows);

            return readEvents(preparedStatement);
        } catch (SQLException e) {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e);
        }
    }

    /**
     * Only this method closes the connection; the query methods leave it open for reuse.
     */
    public void close() {
        JDBCUtil.close(_connection);
    }

    private List readEvents(PreparedStatement preparedStatement) throws SQLException {
        ResultSet rs = null;

        try {
            rs = preparedStatement.executeQuery();
            List eventInfos = new LinkedList();

            while (rs.next()) {
                // Major and minor are combined into a StdContentId; version and timestamp are read
                // as longs.
                EventInfo newEvent = new StdEventInfo(new StdEventId(rs.getLong("id")), rs.getInt("eventtype"), rs
                        .getInt("viewid"), new StdContentId(rs.getInt("major"), rs.getInt("minor")), rs.getLong("version"), rs
                        .getLong("timestamp"));

                eventInfos.add(newEvent);
            }

            return eventInfos;
        } finally {
            // Runs in finally so the per-call statement and result set are released even when
            // reading a row throws.
            JDBCUtil.close(preparedStatement, rs);
        }
    }
}
