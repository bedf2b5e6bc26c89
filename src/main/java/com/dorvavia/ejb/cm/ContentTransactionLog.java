package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.sql.JDBCUtil;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The log of content changes behind the changelist.
 * <p>
 * Changes are recorded in memory and stored into the queue table
 * <code>eventinfoqueue</code> within the transaction that made them
 * ({@link #storeRecordedEvents()}). {@link #persistQueuedEvents()} moves the
 * queued events into <code>eventinfo</code>, where they get consecutive ids
 * from the event info counter in <code>idcounters</code>, so that a reader of
 * the changelist never sees a hole that is filled later.
 * <p>
 * Events that concern no particular view or version have view and version -1.
 */
public class ContentTransactionLog {
    private static final String CLASS = ContentTransactionLog.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /** A committed version became visible in a view. */
    public static final int EVENT_VERSION_ADDED_TO_VIEW = 1;

    /** A version is no longer visible in a view. */
    public static final int EVENT_VERSION_REMOVED_FROM_VIEW = 2;

    /** A version was removed. */
    public static final int EVENT_VERSION_REMOVED = 3;

    /** A content was removed with all its versions. */
    public static final int EVENT_CONTENT_REMOVED = 4;

    /** The meta data of a committed content changed. */
    public static final int EVENT_CONTENT_META_DATA_UPDATED = 5;

    /** A workflow action was done on a version. */
    public static final int EVENT_WORKFLOW_TRANSITION = 6;

    private static final String COLUMNS = "eventtype,viewid,major,minor,version,timestamp";

    private static final String INSERT_QUEUED = "INSERT INTO eventinfoqueue (" + COLUMNS
            + ") VALUES (?,?,?,?,?,?)";

    private static final String SELECT_QUEUED = "SELECT id," + COLUMNS
            + " FROM eventinfoqueue ORDER BY id";

    private static final String DELETE_QUEUED = "DELETE FROM eventinfoqueue WHERE id=?";

    private static final String INSERT_EVENT = "INSERT INTO eventinfo (id," + COLUMNS
            + ") VALUES (?,?,?,?,?,?,?)";

    private static final String SELECT_EVENTS = "SELECT id," + COLUMNS
            + " FROM eventinfo WHERE id > ? ORDER BY id";

    private static final String SELECT_EVENT = "SELECT id FROM eventinfo WHERE id=?";

    private static final String SELECT_RANGE = "SELECT MIN(id),MAX(id) FROM eventinfo";

    private final DataSource dataSource;

    /** The events recorded and not yet stored (StdEventInfo without id). */
    private final List recordedEvents = new ArrayList();

    public ContentTransactionLog(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void recordContentRemoved(StdContentId contentId) {
        record(EVENT_CONTENT_REMOVED, -1, contentId.getMajor(), contentId.getMinor(), -1);
    }

    public void recordContentMetaDataUpdated(StdContentId contentId) {
        record(EVENT_CONTENT_META_DATA_UPDATED, -1, contentId.getMajor(), contentId.getMinor(), -1);
    }

    public void recordVersionAddedToView(int view, StdRealContentId id) {
        recordEvent(id, EVENT_VERSION_ADDED_TO_VIEW, view);
    }

    public void recordVersionRemovedFromView(int view, StdRealContentId id) {
        recordEvent(id, EVENT_VERSION_REMOVED_FROM_VIEW, view);
    }

    public void recordVersionRemoved(StdRealContentId id) {
        recordEvent(id, EVENT_VERSION_REMOVED, -1);
    }

    public void recordWorkflowTransition(StdRealContentId id) {
        recordEvent(id, EVENT_WORKFLOW_TRANSITION, -1);
    }

    /**
     * Records an event of any type, also one given by a client.
     */
    public void recordEvent(StdRealContentId id, int eventType, int view) {
        record(eventType, view, id.getMajor(), id.getMinor(), id.getCommitId());
    }

    private void record(int eventType, int view, int major, int minor, long version) {
        recordedEvents.add(new StdEventInfo(null, eventType, view, new StdContentId(major, minor),
                version, System.currentTimeMillis()));
    }

    /**
     * Writes the recorded events into the queue, in the current transaction.
     */
    public void storeRecordedEvents() {
        if (recordedEvents.isEmpty()) {
            return;
        }

        Connection connection = null;
        PreparedStatement statement = null;

        try {
            connection = dataSource.getConnection();
            logger.logp(Level.FINE, CLASS, "storeRecordedEvents", INSERT_QUEUED);
            statement = connection.prepareStatement(INSERT_QUEUED);

            for (Iterator i = recordedEvents.iterator(); i.hasNext();) {
                EventInfo event = (EventInfo) i.next();

                statement.setInt(1, event.getEventType());
                statement.setInt(2, event.getView());
                statement.setInt(3, event.getContentId().getMajor());
                statement.setInt(4, event.getContentId().getMinor());
                statement.setInt(5, (int) event.getVersion());
                statement.setLong(6, event.getTimestamp());
                statement.addBatch();
            }
            JDBCUtil.executeBatch(statement, recordedEvents.size());
        } catch (SQLException e) {
            throw JDBCUtil.safeEjbOrDeadlockException(connection, e);
        } finally {
            // stored or lost with the failing transaction, never stored later
            recordedEvents.clear();
            JDBCUtil.close(connection, statement);
        }
    }

    /**
     * Moves the queued events into the changelist, giving them the next ids
     * of the event info counter. The counter row stays locked until the
     * transaction ends, so the events of concurrent calls do not interleave.
     *
     * @return the moved events (StdEventInfo), in id order.
     */
    public Collection persistQueuedEvents() {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        List events = new ArrayList();
        List queueIds = new ArrayList();

        try {
            connection = dataSource.getConnection();

            IdCounter counter = new IdCounter(IdCounter.COUNTER_TYPE_IDS.COUNTER_EVENTINFO_ID,
                    connection);
            counter.lockAndLoad();

            logger.logp(Level.FINER, CLASS, "persistQueuedEvents", SELECT_QUEUED);
            statement = connection.prepareStatement(SELECT_QUEUED);
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                queueIds.add(Integer.valueOf(resultSet.getInt(1)));
                events.add(readEvent(resultSet, counter.increment()));
            }
            JDBCUtil.close(statement, resultSet);
            statement = null;
            resultSet = null;

            if (events.isEmpty()) {
                return events;
            }

            logger.logp(Level.FINE, CLASS, "persistQueuedEvents", INSERT_EVENT);
            statement = connection.prepareStatement(INSERT_EVENT);

            for (Iterator i = events.iterator(); i.hasNext();) {
                EventInfo event = (EventInfo) i.next();

                statement.setLong(1, event.getEventId().getId());
                statement.setInt(2, event.getEventType());
                statement.setInt(3, event.getView());
                statement.setInt(4, event.getContentId().getMajor());
                statement.setInt(5, event.getContentId().getMinor());
                statement.setInt(6, (int) event.getVersion());
                statement.setLong(7, event.getTimestamp());
                statement.addBatch();
            }
            JDBCUtil.executeBatch(statement, events.size());
            JDBCUtil.close(statement);

            logger.logp(Level.FINE, CLASS, "persistQueuedEvents", DELETE_QUEUED);
            statement = connection.prepareStatement(DELETE_QUEUED);

            for (Iterator i = queueIds.iterator(); i.hasNext();) {
                statement.setInt(1, ((Integer) i.next()).intValue());
                statement.addBatch();
            }
            JDBCUtil.executeBatch(statement, queueIds.size());

            counter.store();

            return events;
        } catch (SQLException e) {
            throw JDBCUtil.safeEjbOrDeadlockException(connection, e);
        } finally {
            JDBCUtil.close(connection, statement, resultSet);
        }
    }

    /**
     * Reads the changelist after an event.
     *
     * @param since the event to read after; null to read from the start
     * @param maxCount the most events to read; 0 for no limit
     * @throws CMSNotFoundException (40400) if since is not an event of the changelist
     */
    public ChangelistResult getChangelist(EventId since, int maxCount) throws CMSNotFoundException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            connection = dataSource.getConnection();

            if (since != null) {
                statement = connection.prepareStatement(SELECT_EVENT);
                statement.setLong(1, since.getId());
                resultSet = statement.executeQuery();

                if (!resultSet.next()) {
                    throw new CMSNotFoundException(40400, "No event " + since.getId()
                            + " in the changelist");
                }
                JDBCUtil.close(statement, resultSet);
                resultSet = null;
            }

            logger.logp(Level.FINER, CLASS, "getChangelist", SELECT_EVENTS);
            statement = connection.prepareStatement(SELECT_EVENTS);
            statement.setLong(1, since != null ? since.getId() : -1);
            statement.setMaxRows(maxCount);
            resultSet = statement.executeQuery();

            List events = new ArrayList();

            while (resultSet.next()) {
                events.add(readEvent(resultSet, resultSet.getLong(1)));
            }

            EventId last = events.isEmpty() ? since
                    : ((EventInfo) events.get(events.size() - 1)).getEventId();

            return new ChangelistResult((EventInfo[]) events.toArray(new EventInfo[events.size()]),
                    last);
        } catch (SQLException e) {
            throw JDBCUtil.safeEjbOrDeadlockException(connection, e);
        } finally {
            JDBCUtil.close(connection, statement, resultSet);
        }
    }

    /**
     * @return the ids of the first and the last event of the changelist.
     */
    public ChangelistMetadata getChangelistMetadata() {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(SELECT_RANGE);
            resultSet = statement.executeQuery();
            resultSet.next();

            long first = resultSet.getLong(1);

            if (resultSet.wasNull()) {
                return new ChangelistMetadata(null, null);
            }
            return new ChangelistMetadata(new StdEventId(first), new StdEventId(resultSet.getLong(2)));
        } catch (SQLException e) {
            throw JDBCUtil.safeEjbOrDeadlockException(connection, e);
        } finally {
            JDBCUtil.close(connection, statement, resultSet);
        }
    }

    /** Reads the row "id,eventtype,viewid,major,minor,version,timestamp" as an event with the given id. */
    private EventInfo readEvent(ResultSet resultSet, long id) throws SQLException {
        return new StdEventInfo(new StdEventId(id), resultSet.getInt(2), resultSet.getInt(3),
                new StdContentId(resultSet.getInt(4), resultSet.getInt(5)), resultSet.getLong(6),
                resultSet.getLong(7));
    }
}
