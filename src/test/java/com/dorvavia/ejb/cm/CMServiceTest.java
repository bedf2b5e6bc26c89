/*
 * Exercises CMServiceLocal end to end in an embedded container. Before each test, `start` builds a
 * fresh in-memory database, installs it, logs in as sysadmin and looks up the Article content
 * type. The tests commit Article contents through TestCommand and read them back. They then cover
 * versions, external ids, batch and legacy saves, metadata, locks held and stolen between two
 * users, and the data statistics. Because every test has its own database, counts such as the
 * number of active locks start from zero in each test.
 */
package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.ejb.user.UserSecurityHandlerLocal;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.user.server.UserId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CMServiceTest
{
    /**
     * A new support object per test, so each test gets its own database; it is closed in `stop`.
     */
    private EjbTestSupport ejb;

    private CMServiceLocal service;

    private UserSecurityHandlerLocal users;

    /**
     * The subject for admin calls, built from the caller that sysadmin's login returns.
     */
    private CMSubject admin;

    /**
     * The major number of the "Article" type, which every `commit` below uses.
     */
    private int article;

    /**
     * Installation must come first, because login and the CMService lookup work on the installed
     * database.
     */
    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        ejb.install();
        users = ejb.users();
        admin = EjbTestSupport.subject(users.login("sysadmin", "sysadmin"));
        service = ejb.home("CMService", CMServiceLocalHome.class).create();
        article = service.getMajorByName("Article").getMajor();
    }

    @After
    public void stop() throws Exception
    {
        // With the close property set in EjbTestSupport, closing the context tears down the
        // embedded container.
        ejb.close();
    }

    /**
     * Commits a new Article, since the version id is null, with its title in the "article" group
     * and, when ref is given, a "related" reference to it.
     */
    private ContentTransfer commit(String title, ContentId ref, CMSubject subject) throws Exception
    {
        TestCommand cmd = new TestCommand(article, null).component("article", "title", title);
        if (ref != null) {
            cmd.reference("article", "related", ref);
        }
        return service.commit(cmd, TestCommand.ALL, subject);
    }

    /**
     * Reads the title back from the "article" group of a committed or loaded content.
     */
    private static String title(ContentTransfer transfer)
    {
        return (String) ((StdContentData) transfer.getContentData()).getReadOnlyComponentGroup("article")
            .get("title");
    }

    @Test
    public void contentTypes() throws Exception
    {
        // The installed data handles 12 content types, and major 18 is UserData.
        assertEquals(12, service.getHandledMajors().length);
        assertEquals("UserData", service.getMajorInfo(18).getName());
        try {
            // An unknown type name fails with FinderException rather than returning null.
            service.getMajorByName("NoSuchType");
            fail("unknown name");
        } catch (javax.ejb.FinderException expected) {
        }
    }

    @Test
    public void commitReadHistoryAndRemove() throws Exception
    {
        RealContentId first = commit("First", null, admin).getRealContentId();
        RealContentId second = commit("Second", first, admin).getRealContentId();

        ContentTransfer read = service.getContent(second, TestCommand.ALL, admin);
        assertEquals("Second", title(read));
        // The reference reads back as the RealContentId that was committed as `first`.
        assertEquals(first, ((StdContentData) read.getContentData()).getReadOnlyReferenceGroup("article")
            .get("related"));
        // Reading by the content id (major and minor, no version) gives the same title.
        assertEquals("Second", title(service.getContent(new StdContentId(second.getMajor(), second.getMinor()), 1,
                                                        -1, TestCommand.ALL, admin)));

        // a new version of the second
        RealContentId v2 = service.createNewVersion(second, -999, admin);
        // Committing on v2 stores the new version, and the external id "second" makes
        // `translateExternalId` find the content.
        TestCommand cmd = new TestCommand(article, v2).component("article", "title", "Second, changed");
        cmd.externalId = "second";
        service.commit(cmd, TestCommand.ALL, admin);
        ContentId secondId = service.translateExternalId("second", admin);
        // The external id resolves to the content id without a version.
        assertEquals(new StdContentId(second.getMajor(), second.getMinor()), secondId);
        // After the commit, v2 is the latest version by both lookups.
        assertEquals(v2, service.getLatestVersion(secondId, admin));
        assertEquals(v2, service.loadContentInfo(secondId, admin).getLatestCommittedId());
        // The history holds two versions: the original and v2.
        assertEquals(2, service.getContentHistory(secondId, admin).getVersionInfos().length);
        assertEquals(2, service.loadContentHistory(secondId, admin).getVersionInfos().length);

        // Each command gets a content id from `createNewContent`. The results come back in command
        // order, so batch[1] is "B".
        ContentTransfer[] batch = service.batchCommit(new TestCommand[] {
            new TestCommand(article, service.createNewContent(article, -2, -999, true, 0, admin))
                .component("article", "title", "A"),
            new TestCommand(article, service.createNewContent(article, -2, -999, true, 0, admin))
                .component("article", "title", "B")}, TestCommand.ALL, admin);
        assertEquals("B", title(service.getContent(batch[1].getRealContentId(), TestCommand.ALL, admin)));

        TestCommand legacy = new TestCommand(article, service.createNewContent(article, -2, -999, true, 0, admin))
            .component("article", "title", "Legacy");
        // A legacy save followed by a legacy load round-trips the title.
        RealContentId saved = service.legacySave(legacy, TestCommand.ALL, admin).getRealContentId();
        assertEquals("Legacy", title(service.legacyLoad(saved, TestCommand.ALL, admin)));

        // The metadata is written while the content is locked, and the value is still there after
        // unlocking.
        service.lock(new ContentId[] {secondId}, 60000, admin);
        service.setContentMetaDataComponent(secondId, "notes", "state", "draft", admin);
        service.unlock(new ContentId[] {secondId}, admin);
        assertEquals("draft", service.getContentMetaDataComponent(secondId, "notes", "state", admin));
        assertTrue(java.util.Arrays.asList(service.getContentMetaDataComponentGroupNames(secondId, admin))
            .contains("notes"));
        // The "notes" group holds only the "state" component set above.
        assertArrayEquals(new String[] {"state"}, service.getContentMetaDataComponentNames(secondId, "notes", admin));

        // Removing the original version leaves v2 alone in the history.
        service.removeContentVersion(second, admin);
        assertEquals(1, service.getContentHistory(secondId, admin).getVersionInfos().length);
        // Once the whole content is removed, its history is null rather than an exception.
        service.removeContent(secondId, admin);
        assertNull(service.getContentHistory(secondId, admin));
    }

    @Test
    public void errorPaths() throws Exception
    {
        try {
            // Minor 9999 of Article does not exist, so the call fails with CMSNotFoundException.
            service.getContentMetaDataComponent(new StdContentId(article, 9999), "notes", "state", admin);
            fail("no such content");
        } catch (CMSNotFoundException expected) {
        }

        RealContentId id = commit("Locked", null, admin).getRealContentId();
        ContentId contentId = new StdContentId(id.getMajor(), id.getMinor());
        // "other" logs in with the user id "other-id", which is the principal its locks record.
        users.register("other", "secret1");
        CMSubject other = EjbTestSupport.subject(users.login("other", new UserId("other-id"), "secret1"));
        service.lock(new ContentId[] {contentId}, 60000, other);
        try {
            // An admin commit on a content locked by "other" fails with a conflict. The conflict's
            // lock info names "other-id" as the locker.
            TestCommand update = new TestCommand(article, null, id).component("article", "title", "Mine");
            update.command = 3;
            service.commit(update, TestCommand.ALL, admin);
            fail("locked by another caller");
        } catch (CMSConflictException expected) {
            assertEquals("other-id", expected.getLockInfo().getLocker().getPrincipal());
        }
    }

    @Test
    public void locks() throws Exception
    {
        // Two Articles are locked together so that `getLocks` and `getActiveLocks` can be checked
        // against a count of two.
        RealContentId a = commit("A", null, admin).getRealContentId();
        RealContentId b = commit("B", null, admin).getRealContentId();
        ContentId[] ids = {new StdContentId(a.getMajor(), a.getMinor()), new StdContentId(b.getMajor(), b.getMinor())};
        users.register("other", "secret1");
        CMSubject other = EjbTestSupport.subject(users.login("other", new UserId("other-id"), "secret1"));

        service.lock(ids, 60000, admin);
        service.assertLocked(ids, admin);
        // "98" is the principal of the sysadmin caller, as the lock records it.
        assertEquals("98", service.getLock(ids[0], admin).getLocker().getPrincipal());
        assertEquals(2, service.getLocks(ids, admin).length);
        assertEquals(2, service.getActiveLocks(admin).length);
        try {
            // A second caller cannot lock a content the admin already holds.
            service.lock(new ContentId[] {ids[0]}, 60000, other);
            fail("held by the administrator");
        } catch (CMSConflictException expected) {
        }

        service.unlock(new ContentId[] {ids[0]}, admin);
        assertNull(service.getLock(ids[0], admin));
        // `forcedUnlock` releases the second lock, leaving no active locks.
        service.forcedUnlock(new ContentId[] {ids[1]}, admin);
        assertEquals(0, service.getActiveLocks(admin).length);

        // After "other" locks ids[0], the admin steals the lock. The admin becomes the locker, and
        // the new timeout is at most 1000 ms past the stolen one.
        service.lock(new ContentId[] {ids[0]}, 60000, other);
        LockInfo held = service.getLock(ids[0], admin);
        service.stealLocks(new LockInfo[] {held}, admin);
        assertEquals("98", service.getLock(ids[0], admin).getLocker().getPrincipal());
        assertEquals(1, service.getActiveLocks(admin).length);
        assertTrue(service.getLock(ids[0], admin).getLockTimeoutTime() <= held.getLockTimeoutTime() + 1000);
        try {
            // After the steal, "other" no longer holds the lock, so its assertion fails.
            service.assertLocked(new ContentId[] {ids[0]}, other);
            fail("stolen");
        } catch (CMSConflictException expected) {
        }
    }

    @Test
    public void statisticsCountTheStoredData() throws Exception
    {
        // The statistic is a string; one commit raises "contentCount" by one.
        long before = Long.parseLong((String) service.getDbDataStats(1).get("contentCount"));
        commit("Counted", null, admin);
        assertEquals(String.valueOf(before + 1), service.getDbDataStats(1).get("contentCount"));
        // Statement index 0 resolves to something other than -1.
        assertNotEquals(-1, service.resolveNextDbDataStatStatement(0));
    }
}
