/*
 * Tests how content changes become events: they are sent as JMS messages on a topic, queued in the
 * eventinfoqueue table, moved into eventinfo by the TxRecorderService pump, and read back through
 * the CMService changelist calls. Before each test a container is installed, sysadmin logs in, and
 * CMServer and CMService beans are created. commitNew creates and commits an Article, metaData
 * finds a content's meta-data bean, and describe flattens events into strings so whole sequences
 * compare as lists. Some tests run the pump before reading the changelist, while others pass true
 * as getChangelist's third argument and read without it.
 */
package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.event.TagEvent;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;
import com.dorvavia.user.server.Caller;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.broker.BrokerRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventsTest
{
    private EjbTestSupport ejb;
    private CMServerLocal cm;
    private CMServiceLocal service;
    /**
     * Subject built from the admin caller, passed to the changelist calls.
     */
    private CMSubject subject;
    private Caller admin;
    private int article;

    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        ejb.install();
        admin = ejb.users().login("sysadmin", "sysadmin");
        subject = EjbTestSupport.subject(admin);
        cm = ejb.home("CMServer", CMServerLocalHome.class).create();
        service = ejb.home("CMService", CMServiceLocalHome.class).create();
        article = cm.getMajorByName("Article");
    }

    @After
    public void stop() throws Exception
    {
        ejb.close();
    }

    private VersionedContentId commitNew(String title) throws Exception
    {
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(article, -2, -999), null, null, admin);
        ContentLocal content = cm.getContent(id);
        content.save(new TestCommand(article, null).component("article", "title", title), admin);
        content.commit(admin);
        return id;
    }

    private ContentMetaDataLocal metaData(VersionedContentId id) throws Exception
    {
        return ejb.home("ContentMetaData", ContentMetaDataLocalHome.class).findByPrimaryKey(id.getMetaDataVersionId());
    }

    /**
     * Each call creates a new TxRecorderService bean; the tests expect ejbTimeout to return the
     * number of events it moved.
     */
    private TxRecorderServiceLocal pump() throws Exception
    {
        return ejb.home("TxRecorderService", TxRecorderServiceLocalHome.class).create();
    }

    /** "type/view/minor/version" of each event, in order. */
    private static List<String> describe(Object[] events)
    {
        List<String> list = new ArrayList<>();
        for (Object o : events) {
            EventInfo e = (EventInfo) o;
            // Only the minor of the content id is kept; tests that need the major check it
            // separately.
            list.add(e.getEventType() + "/" + e.getView() + "/" + e.getContentId().getMinor() + "/" + e.getVersion());
        }
        return list;
    }

    @Test
    public void commitTagAndRemovalArePublishedOnTheTopic() throws Exception
    {
        ConnectionFactory factory = (ConnectionFactory) ejb.context.lookup("openejb:Resource/Default JMS Connection Factory");
        Topic topic = (Topic) ejb.context.lookup("openejb:Resource/jms/DorvaviaTopic");
        Connection connection = factory.createConnection();
        try {
            // The consumer is created and the connection started before any commit, because a
            // non-durable topic consumer receives only messages sent while it exists.
            MessageConsumer subscriber = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(topic);
            connection.start();

            VersionedContentId id = commitNew("Published");
            // Each receive waits up to 5000 ms; the message carries eventType and contentId as
            // string properties and the CommitEvent object as its body.
            Message commit = subscriber.receive(5000);
            assertEquals("commit", commit.getStringProperty("eventType"));
            assertEquals(id.getContentIdString(), commit.getStringProperty("contentId"));
            CommitEvent event = (CommitEvent) ((ObjectMessage) commit).getObject();
            assertEquals(id, event.getContentId());
            assertEquals(admin.getUserId(), event.getUserId());

            // Tag 1 is set to the committed version, and the TagEvent is expected to report -99 as
            // the previous version.
            metaData(id).setTag(1, id.getVersion(), false, true);
            TagEvent tag = (TagEvent) ((ObjectMessage) subscriber.receive(5000)).getObject();
            assertEquals(id, tag.getContentId());
            assertEquals(1, tag.getTagId());
            assertEquals(-99, tag.getPreviousVersion());

            // Removing the content gives three messages in this order: a TagEvent whose content id
            // has version -99, a RemoveEvent for the version, and a RemoveEvent for the whole
            // content with UNDEFINED_VERSION; nothing else arrives within 500 ms.
            cm.removeContent(id.getContentId(), admin);
            assertEquals(-99, ((TagEvent) ((ObjectMessage) subscriber.receive(5000)).getObject()).getContentId().getVersion());
            RemoveEvent version = (RemoveEvent) ((ObjectMessage) subscriber.receive(5000)).getObject();
            RemoveEvent content = (RemoveEvent) ((ObjectMessage) subscriber.receive(5000)).getObject();
            assertEquals(id, version.getContentId());
            assertTrue(id.equalsIgnoreVersion(content.getContentId()));
            assertEquals(VersionedContentId.UNDEFINED_VERSION, content.getContentId().getVersion());
            assertNull(subscriber.receive(500));
        } finally {
            // Closing the connection also closes its session and consumer.
            connection.close();
        }
    }

    @Test
    public void aFailingSendDoesNotFailTheCommit() throws Exception
    {
        commitNew("Sender ready"); // the event sender has its connection before the broker goes
        // Stopping the first registered broker makes later sends fail.
        BrokerRegistry.getInstance().findFirst().stop();
        List<String> warnings = new ArrayList<>();
        // Collects log messages from ContentMetaDataBean's logger so the test can see that the
        // send failure was logged rather than thrown.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(ContentMetaDataBean.class.getName()).addHandler(handler);
        try {
            VersionedContentId id = commitNew("Unannounced");

            // The commit still becomes the latest committed version even though its event could
            // not be sent.
            assertEquals(id.getVersion(), metaData(id).getLatestCommittedVersion(0));
            assertTrue(warnings.contains("Failed to send commit event!"));
        } finally {
            // Removed in finally so the handler does not stay on the logger for later tests.
            Logger.getLogger(ContentMetaDataBean.class.getName()).removeHandler(handler);
        }
    }

    @Test
    public void pumpMovesQueuedEventsOnlyOnTheRightDatabaseVersion() throws Exception
    {
        commitNew("Queued");
        // Queued rows after one commit; with installationinfo major set to 5 the pump moves
        // nothing and the queue keeps its rows.
        long queued = ejb.queryLong("SELECT COUNT(*) FROM eventinfoqueue");
        ejb.update("UPDATE installationinfo SET major=5");

        assertEquals(0, pump().ejbTimeout(60000));
        assertEquals(queued, ejb.queryLong("SELECT COUNT(*) FROM eventinfoqueue"));

        ejb.update("UPDATE installationinfo SET major=6");
        // With major 6 the first run moves every queued row and a second run finds nothing,
        // leaving all rows in eventinfo.
        assertEquals(queued, pump().ejbTimeout(60000));
        assertEquals(0, pump().ejbTimeout(60000));
        assertEquals(queued, ejb.queryLong("SELECT COUNT(*) FROM eventinfo"));
        assertEquals(0, ejb.queryLong("SELECT COUNT(*) FROM eventinfoqueue"));
    }

    @Test
    public void changelistReadsInBatchesAfterTheGivenEvent() throws Exception
    {
        // Taken before any commit, so it is a lower bound for the first event's timestamp.
        long before = service.getServerTimestamp();
        commitNew("One");
        pump().ejbTimeout(1000);
        commitNew("Two");
        pump().ejbTimeout(1000);

        // Batches of 3, starting from the beginning when the event id is null: the two commits
        // leave four events with ids 0 to 3, so the first batch ends at id 2, the second holds
        // only id 3, and a third is empty but still reports 3 as the last id.
        ChangelistResult first = service.getChangelist(null, 3, false, subject);
        ChangelistResult second = service.getChangelist(first.getLastEventId(), 3, false, subject);
        ChangelistResult end = service.getChangelist(second.getLastEventId(), 3, false, subject);
        assertEquals(3, first.getEvents().length);
        assertEquals(new StdEventId(2), first.getLastEventId());
        assertEquals(1, second.getEvents().length);
        assertEquals(new StdEventId(3), second.getEvents()[0].getEventId());
        assertEquals(0, end.getEvents().length);
        assertEquals(new StdEventId(3), end.getLastEventId());

        ChangelistMetadata meta = service.getChangelistMetadata();
        assertEquals(new StdEventId(0), meta.getFirstEventId());
        assertEquals(new StdEventId(3), meta.getLastEventId());
        assertTrue(first.getEvents()[0].getTimestamp() >= before);
        assertTrue(service.getServerTimestamp() >= first.getEvents()[0].getTimestamp());
        try {
            // Asking for events after id 4, which does not exist, must raise CMSNotFoundException.
            service.getChangelist(new StdEventId(4), 3, false, subject);
            fail("no event 4");
        } catch (CMSNotFoundException expected) {
        }
    }

    @Test
    public void recordedEventsAppearInTheChangelist() throws Exception
    {
        ChangelistMetadata empty = service.getChangelistMetadata();
        // With no events recorded yet, the first event id is null.
        assertNull(empty.getFirstEventId());

        // Events recorded directly by the service; the strings expected below show that the
        // second, third and fifth constructor arguments come back as type, view and version.
        service.recordEvent(new StdEventInfo(null, 42, 7, new StdContentId(article, 500), 9, 0));
        service.recordEvents(new EventInfo[] {new StdEventInfo(null, 43, 0, new StdContentId(article, 501), 1, 0),
                                              new StdEventInfo(null, 44, -1, new StdContentId(article, 502), -1, 0)});

        // With batch size 0 all three events come back, in the order they were recorded.
        EventInfo[] events = service.getChangelist(null, 0, true, subject).getEvents();
        assertEquals(List.of("42/7/500/9", "43/0/501/1", "44/-1/502/-1"), describe(events));
        assertEquals(article, events[0].getContentId().getMajor());
    }

    @Test
    public void holelessChangelistByTimeAndById() throws Exception
    {
        commitNew("Early");
        pump().ejbTimeout(1000);
        // The sleeps put between after the first commit's events and before the second commit's.
        Thread.sleep(5);
        long between = System.currentTimeMillis();
        Thread.sleep(5);
        VersionedContentId late = commitNew("Late");
        pump().ejbTimeout(1000);

        // Reading after event id 1 and reading after time between must give the same events; a
        // batch of one after id 1 is the late commit's first event, and reading from -1 returns
        // all four events.
        assertEquals(describe(service.getHolelessChangelistById(1, 10).toArray()),
                     describe(service.getHolelessChangelistByTime(between, 10).toArray()));
        assertEquals(List.of("1/-1/" + late.getMinor() + "/" + late.getVersion()),
                     describe(service.getHolelessChangelistById(1, 1).toArray()));
        assertEquals(4, service.getHolelessChangelistById(-1, 10).size());
    }

    @Test
    public void eachChangeRecordsItsEvents() throws Exception
    {
        VersionedContentId id = commitNew("Changing");
        int minor = id.getMinor();
        ContentLocal lockedMetaData = cm.getContent(id.getMetaDataVersionId());
        // The meta data is locked by admin while its external id is set, and unlocked after.
        lockedMetaData.lock(60000, admin);
        metaData(id).setExternalId("changing", admin);
        lockedMetaData.unlock(admin);
        VersionedContentId v2 = cm.createLockedContent(new VersionedContentId(id.getContentId(), -999), id, null, admin);
        cm.getContent(v2).commit(admin);
        // Tag 1 is set to v2 and then to -99, each call adding to the recorded events.
        metaData(id).setTag(1, v2.getVersion(), false, true);
        metaData(id).setTag(1, -99, false, true);
        cm.removeContentVersion(id, admin);
        cm.removeContent(id.getContentId(), admin);

        // Ten events are expected in this exact order, each commit giving a pair with views -1 and
        // 0, and the loop checks that event ids run from 0 to 9 without gaps.
        EventInfo[] events = service.getChangelist(null, 0, true, subject).getEvents();
        int v = id.getVersion(), w = v2.getVersion();
        assertEquals(List.of("1/-1/" + minor + "/" + v, "1/0/" + minor + "/" + v, "5/-1/" + minor + "/-1",
                             "1/-1/" + minor + "/" + w, "1/0/" + minor + "/" + w,
                             "1/1/" + minor + "/" + w, "2/1/" + minor + "/" + w,
                             "3/-1/" + minor + "/" + v,
                             "3/-1/" + minor + "/" + w, "4/-1/" + minor + "/-1"), describe(events));
        for (int i = 0; i < events.length; i++) {
            assertEquals(i, events[i].getEventId().getId());
        }
    }

    @Test
    public void aRemovalLeavesNoMetaDataEventForTheNextContent() throws Exception
    {
        VersionedContentId a = commitNew("A");
        commitNew("B");
        // A is removed between the commits of B and C, so C's events must be only its own commit
        // pair, with no event left over from the removal.
        cm.removeContent(a.getContentId(), admin);
        VersionedContentId c = commitNew("C");
        pump().ejbTimeout(60000);

        List<String> ofC = new ArrayList<>();
        for (String event : describe(service.getChangelist(null, 0, false, subject).getEvents())) {
            // Events are kept by the minor in the third field of describe's string.
            if (event.split("/")[2].equals(String.valueOf(c.getMinor()))) {
                ofC.add(event);
            }
        }
        assertEquals(List.of("1/-1/" + c.getMinor() + "/" + c.getVersion(), "1/0/" + c.getMinor() + "/" + c.getVersion()),
                     ofC);
    }
}
