/*
 * Runs the content manager inside a container installed by EjbTestSupport: before each test it
 * logs in as sysadmin, creates a CMServer bean and looks up the Article major, and it closes the
 * container after each test. Content is made in three steps, creating a locked version, saving a
 * TestCommand of components into it and committing it; commitNew and commitUserData wrap these
 * steps. The tests cover content types, reading back components and references, further versions,
 * meta data taken from a source content, lookup by external id, unique login names, locking and
 * removal.
 */
package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.ejb.user.UserSecurityHandlerLocal;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.Arrays;
import java.util.HashSet;

import javax.ejb.EJBException;
import javax.ejb.FinderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ContentTest
{
    /**
     * A new container is installed in start and closed in stop for every test.
     */
    private EjbTestSupport ejb;

    private CMServerLocal cm;

    private UserSecurityHandlerLocal users;

    private Caller admin;

    /**
     * Major number of the Article type, looked up by name rather than fixed.
     */
    private int article;

    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        ejb.install();
        users = ejb.users();
        admin = users.login("sysadmin", "sysadmin");
        cm = ejb.home("CMServer", CMServerLocalHome.class).create();
        article = cm.getMajorByName("Article");
    }

    @After
    public void stop() throws Exception
    {
        ejb.close();
    }

    /** Creates, saves and commits a new content the way the CM service does. */
    private VersionedContentId commitNew(String title, ContentId reference) throws Exception
    {
        // The second argument names a content to copy from; null starts an empty content, while
        // later tests pass an existing id to make a new version or a copy.
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(article, -2, -999), null, null, admin);
        ContentLocal content = cm.getContent(id);
        TestCommand cmd = new TestCommand(article, null).component("article", "title", title)
            .component("article", "body", "Text of " + title);
        // The reference is stored as a StdContentId with major and minor only, so it points at the
        // content rather than at one version.
        if (reference != null) {
            cmd.reference("article", "related", new StdContentId(reference.getMajor(), reference.getMinor()));
        }
        // save writes the components into the locked version and must come before commit; the
        // returned id is that version's id.
        content.save(cmd, admin);
        content.commit(admin);
        return id;
    }

    @Test
    public void contentTypes() throws Exception
    {
        // The installed types are expected to put UserData at major 18 and to handle twelve
        // majors, while an unknown major such as 99 must raise FinderException.
        assertEquals(18, cm.getMajorByName("UserData"));
        assertEquals(12, cm.getHandledMajors().length);
        assertEquals("Article", cm.getMajorInfo(article).getName());
        try {
            cm.getMajorInfo(99);
            fail("unknown major");
        } catch (FinderException expected) {
        }
    }

    @Test
    public void createSaveCommitAndRead() throws Exception
    {
        VersionedContentId first = commitNew("First", null);
        VersionedContentId second = commitNew("Second", first);

        ContentLocal read = cm.getContent(second);
        assertEquals("Second", read.getComponent("article", "title", admin));
        assertEquals(new HashSet(Arrays.asList("title", "body")),
                     new HashSet(Arrays.asList(read.getComponentNames("article", admin))));
        // The stored reference carries no version, so it is compared ignoring version.
        assertTrue(first.equalsIgnoreVersion(read.getContentReference("article", "related", admin)));

        // a second version
        VersionedContentId v2 = cm.createLockedContent(new VersionedContentId(second.getContentId(), -999), second,
                                                       null, admin);
        // Passing second as the source gives the same content a new version number.
        assertNotEquals(second.getVersion(), v2.getVersion());
        ContentLocal next = cm.getContent(v2);
        next.save(new TestCommand(article, null).component("article", "title", "Second, changed"), admin);
        next.commit(admin);

        // The meta data is found through the meta-data version id and must now list two versions,
        // with v2 as the latest committed one for argument 0.
        ContentMetaDataLocal meta = ejb.home("ContentMetaData", ContentMetaDataLocalHome.class)
            .findByPrimaryKey(second.getMetaDataVersionId());
        assertEquals(2, meta.getVersionInfos().length);
        assertEquals(v2.getVersion(), meta.getLatestCommittedVersion(0));
        // Each version keeps its own components: the first still reads "Second" after the second
        // was changed and committed.
        assertEquals("Second", cm.getContent(second).getComponent("article", "title", admin));
        assertEquals("Second, changed", cm.getContent(v2).getComponent("article", "title", admin));
    }

    @Test
    public void aContentCopiedFromAnotherTakesItsMetaData() throws Exception
    {
        VersionedContentId parent = commitNew("Parent", null);
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(article, -2, -999), null, null, admin);
        ContentMetaDataLocalHome metaHome = ejb.home("ContentMetaData", ContentMetaDataLocalHome.class);
        // The security parent is set on the new content's meta data before it is committed.
        metaHome.findByPrimaryKey(id.getMetaDataVersionId()).setSecurityParentId(parent.getContentId(), admin);
        cm.getContent(id).commit(admin);

        // A content made with id as its source takes that meta data, so its security parent is the
        // parent, compared ignoring version.
        VersionedContentId copy = cm.createLockedContent(new VersionedContentId(article, -2, -999), id, null, admin);
        assertTrue(parent.equalsIgnoreVersion(metaHome.findByPrimaryKey(copy.getMetaDataVersionId()).getSecurityParentId()));
    }

    @Test
    public void externalIdFindsTheContent() throws Exception
    {
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(article, -2, -999), null, null, admin);
        ContentLocal content = cm.getContent(id);
        TestCommand cmd = new TestCommand(article, null).component("article", "title", "External");
        // externalId is a field on the command, so save stores it together with the components.
        cmd.externalId = "ext-1";
        content.save(cmd, admin);
        content.commit(admin);

        VersionedContentId found = cm.findContentIdByExternalId(new ExternalContentId("ext-1"), admin);
        assertTrue(id.equalsIgnoreVersion(found));
    }

    @Test
    public void loginNameOfUserDataIsTakenOnce() throws Exception
    {
        VersionedContentId user = commitUserData("other", "other-id");
        // a new version of the same user, with its components changed, keeps its login name
        VersionedContentId next = cm.createLockedContent(new VersionedContentId(user.getContentId(), -999), user,
                                                         null, admin);
        // A new version of the same user that repeats login name "other" is saved and committed
        // without a clash.
        cm.getContent(next).save(new TestCommand(18, null).component("user", "loginName", "other")
                                 .component("contact", "email", "other@example.org"), admin);
        cm.getContent(next).commit(admin);
        // A different user data content with the same login name must raise EJBException.
        try {
            commitUserData("other", "other-2");
            fail("a second user with the login name");
        } catch (EJBException expected) {
        }
    }

    private VersionedContentId commitUserData(String loginName, String externalId) throws Exception
    {
        // 18 is the UserData major, as contentTypes asserts.
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(18, -2, -999), null, null, admin);
        TestCommand cmd = new TestCommand(18, null).component("user", "loginName", loginName);
        cmd.externalId = externalId;
        cm.getContent(id).save(cmd, admin);
        cm.getContent(id).commit(admin);
        return id;
    }

    @Test
    public void locksHoldOffOtherCallersUntilReleased() throws Exception
    {
        VersionedContentId id = commitNew("Locked", null);
        users.register("other", "secret1");
        Caller other = users.login("other", new UserId("other-id"), "secret1");
        // Locks are taken on the content's meta-data version, not on a content version.
        ContentLocal meta = cm.getContent(id.getMetaDataVersionId());

        meta.lock(60000, admin);
        // getActiveLocks(null) is expected to list exactly the one lock just taken.
        assertEquals(1, cm.getActiveLocks(null).length);
        try {
            meta.lock(60000, other);
            fail("locked by the administrator");
        } catch (LockException expected) {
        }
        // After unlock the other caller can lock, and forcedUnlock lets the administrator clear a
        // lock held by the other caller.
        meta.unlock(admin);
        meta.lock(60000, other);
        meta.forcedUnlock(admin);
        // A lock with duration 1 has lapsed after the 1100 ms sleep, so the other caller can lock
        // without any unlock.
        meta.lock(1, admin);
        Thread.sleep(1100);
        meta.lock(60000, other);
    }

    @Test
    public void removeVersionThenContent() throws Exception
    {
        VersionedContentId id = commitNew("Doomed", null);
        VersionedContentId v2 = cm.createLockedContent(new VersionedContentId(id.getContentId(), -999), id,
                                                       null, admin);
        cm.getContent(v2).commit(admin);

        // Removing the first version leaves v2 readable, and removing the content afterwards makes
        // v2 unreadable as well.
        cm.removeContentVersion(id, admin);
        try {
            cm.getContent(id);
            fail("version removed");
        } catch (FinderException expected) {
        }
        cm.getContent(v2);

        // removeContent takes the unversioned id, and every version goes with it.
        cm.removeContent(id.getContentId(), admin);
        try {
            cm.getContent(v2);
            fail("content removed");
        } catch (FinderException expected) {
        }
    }
}
