/*
 * Tests searching contents with expression trees through both the service and the server bean,
 * along with searches for security children, referring contents and user data. start commits the
 * three contents named in the class comment, opens a newer version of Beta and locks Gamma for the
 * other user, so each test searches the same fixed data. Expressions are combined with and/or from
 * Major, Version, ComponentValue, CommittedBy, CommittedTime, LockedBy and ReferringTo. Results
 * are checked with assertFound where order does not matter, and as lists where a sort order or
 * paging matters.
 */
package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.CommittedBy;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.LockedBy;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.OrderByContentId;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.ejb.user.UserSecurityHandlerLocal;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.Arrays;
import java.util.HashSet;

import javax.ejb.EJBException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Searches on Alpha (Article), Beta (Article, refers to Alpha, a newer version open and locked by the
 * administrator) and Gamma (Department, refers to Alpha, committed and locked by another user).
 */
public class SearchTest
{
    private EjbTestSupport ejb;

    private CMServerLocal cm;

    private CMServiceLocal service;

    private CMSubject subject;

    private UserSecurityHandlerLocal users;

    private Caller admin, other;

    /**
     * Lower bound for CommittedTime, set one second before any fixture commit, so a commit time
     * cut down to the second still falls after it.
     */
    private long start;

    /**
     * betaNext is the uncommitted newer version of beta; these four ids are what results are
     * compared against.
     */
    private VersionedContentId alpha, beta, betaNext, gamma;

    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        ejb.install();
        users = ejb.users();
        admin = users.login("sysadmin", "sysadmin");
        users.register("other", "secret1");
        // other logs in with the fixed user id other-id, which userDataByAttributeValues ties to a
        // user data content through its external id.
        other = users.login("other", new UserId("other-id"), "secret1");
        cm = ejb.home("CMServer", CMServerLocalHome.class).create();
        service = ejb.home("CMService", CMServiceLocalHome.class).create();
        subject = EjbTestSupport.subject(admin);
        start = System.currentTimeMillis() - 1000;
        alpha = commit(1, "Alpha", null, admin);
        beta = commit(1, "Beta", alpha, admin);
        gamma = commit(2, "Gamma", alpha, other);
        // Created from beta and left locked by the administrator, so Beta has an open, locked
        // newer version.
        betaNext = cm.createLockedContent(new VersionedContentId(beta.getContentId(), -999), beta, null, admin);
        // Gamma is locked by other through its metadata version; other also committed it.
        cm.getContent(gamma.getMetaDataVersionId()).lock(60000, other);
    }

    @After
    public void stop() throws Exception
    {
        ejb.close();
    }

    /** Commits a new content with a title; a referred content is also its security parent. */
    private VersionedContentId commit(int major, String title, ContentId ref, Caller by) throws Exception
    {
        TestCommand cmd = new TestCommand(major, null).component("article", "title", title);
        if (ref != null) {
            // Through the assignment inside the call, the same id becomes both the article/related
            // reference and the security id.
            cmd.reference("article", "related", cmd.securityId = new StdContentId(ref.getMajor(), ref.getMinor()));
        }
        return commit(cmd, by);
    }

    private static VersionedContentId unversioned(VersionedContentId id)
    {
        // Lock and security-child results come back in this form, the content id with version -2,
        // so expected ids are converted to match.
        return new VersionedContentId(id.getContentId(), -2);
    }

    private static void assertFound(Object[] found, Object... expected)
    {
        // Compares as sets, ignoring order and duplicates, so it fits only results whose order is
        // not being tested.
        assertEquals(new HashSet(Arrays.asList(expected)), new HashSet(Arrays.asList(found)));
    }

    private Object[] find(SearchExpression expr) throws Exception
    {
        return cm.findContentIdsBySearchExpression(expr, admin);
    }

    /** A new tree each time: a search rewrites the tree it is given. */
    private SearchExpression committedSinceStart()
    {
        // Together with Version(-8) this finds alpha, beta and gamma, but not the uncommitted
        // betaNext.
        return new CommittedTime(start, 5).and(new Version(-8));
    }

    @Test
    public void serviceFindsCountsAndPages() throws Exception
    {

        assertFound(service.findContentIdsBySearchExpression(committedSinceStart(), subject), alpha, beta, gamma);
        assertEquals(3, service.countContentIdsBySearchExpression(committedSinceStart(), subject));
        // Paging arguments 2, 1 skip the first hit and return up to two: of alpha, beta and gamma,
        // that leaves beta and gamma.
        assertEquals(Arrays.asList(beta, gamma),
                     Arrays.asList(service.findContentIdsBySearchExpression(committedSinceStart(), 2, 1, subject)));
    }

    @Test
    public void serverFindsCountsAndPages() throws Exception
    {
        assertFound(find(committedSinceStart()), alpha, beta, gamma);
        assertEquals(3, cm.countContentIdsBySearchExpression(committedSinceStart(), admin));
        // an order of its own is kept
        assertEquals(Arrays.asList(beta, alpha), Arrays.asList(cm.findContentIdsBySearchExpression(
            committedSinceStart().and(new OrderByContentId(3)), 2, 1, admin)));
        // An expression that carries its own limit is refused with an EJBException when paging
        // arguments are passed too.
        try {
            cm.findContentIdsBySearchExpression(SearchExpression.limit(1, 0, new Major(1)), 1, 0, admin);
            fail("a limit of its own");
        } catch (EJBException expected) {
        }
    }

    @Test
    public void eachKindOfExpressionFindsItsContents() throws Exception
    {
        // A Department content present after install, found by Major(2) next to gamma.
        VersionedContentId departments = new VersionedContentId(2, 0, 1);
        // As the results show, Version(-8) matches the latest committed version and Version(-7)
        // the newest one, committed or not, so betaNext takes beta's place under -7.
        assertFound(find(new Major(2).and(new Version(-8))), departments, gamma);
        assertFound(find(new Major(1).and(new Version(-7))), alpha, betaNext);
        assertFound(find(new Major(1).and(new Version(-8))), alpha, beta);
        // With no version condition every version matches. betaNext carries the copied title, so
        // op 1 finds both Beta versions, and op 2 finds the other contents that have a title; the
        // Department has none.
        assertFound(find(new ComponentValue("article", "title", "Beta", 1)), beta, betaNext);
        assertFound(find(new ComponentValue("article", "title", "Beta", 2)), alpha, gamma);
        // Op 7 is a pattern, % for any run of characters and _ for one, so %mm% finds Gamma, and
        // b_ta finds both Beta versions despite the capital B.
        assertFound(find(new ComponentValue("article", "title", "%mm%", 7)), gamma);
        assertFound(find(new ComponentValue("article", "title", "b_ta", 7)), beta, betaNext);
        assertFound(find(new CommittedBy(other.getUserId())), gamma);
        assertFound(find(new LockedBy(admin.getUserId())), unversioned(beta));
        // A null locker matches any locked content, here beta and gamma in their unversioned form.
        assertFound(find(new LockedBy(null)), unversioned(beta), unversioned(gamma));
        ReferringTo toAlpha = new ReferringTo(unversioned(alpha), "article", "related");
        // A reference search matches every version that holds the reference, betaNext included,
        // until a Version condition narrows it.
        assertFound(find(toAlpha), beta, betaNext, gamma);
        assertFound(find(toAlpha.and(new Version(-8))), beta, gamma);
        assertFound(find(new Major(2).or(new ComponentValue("article", "title", "Alpha", 1)).and(new Version(-8))),
                    alpha, gamma);
    }

    @Test
    public void valuesThatSetNoConditionAreLeftOut() throws Exception
    {
        // a component value of -2 asks only for the component to exist
        assertFound(find(new ComponentValue("article", "title", null, -2).and(new Version(-8))), alpha, beta, gamma);
        // A null committer adds no condition, so this finds the same as Major(2) with Version(-8):
        // the Department and gamma.
        assertFound(find(new CommittedBy(null).and(new Major(2)).and(new Version(-8))),
                    new VersionedContentId(2, 0, 1), gamma);
    }

    @Test
    public void groupAndNamePatternsAndSortOrders() throws Exception
    {
        // Cedar also has its headline in the group stats, Alder in sidebar, and Birch only in
        // story.
        VersionedContentId cedar = story("Cedar", "stats");
        Thread.sleep(1100); // commit times are kept in seconds
        VersionedContentId alder = story("Alder", "sidebar");
        Thread.sleep(1100);
        VersionedContentId birch = story("Birch", null);
        StdContentId cedarId = new StdContentId(cedar.getMajor(), cedar.getMinor());
        // Two Department contents refer to Cedar from different groups, for the reference pattern
        // searches at the end.
        VersionedContentId seeAlso = commit(new TestCommand(2, null).reference("seealso", "main", cedarId), admin);
        VersionedContentId links = commit(new TestCommand(2, null).reference("links", "main", cedarId), admin);

        // Group op 7 turns the group into a pattern: side% matches only Alder's sidebar group.
        ComponentValue group = new ComponentValue("side%", "headline", null, -2);
        group.setGroupOp(7);
        assertFound(service.findContentIdsBySearchExpression(latestArticles(group), subject), alder);
        // The group st% matches both story and stats, and a name and value of % match anything, so
        // all three stories are found.
        ComponentValue any = new ComponentValue("st%", "%", "%", 7);
        any.setGroupOp(7);
        any.setNameOp(7);
        assertFound(service.findContentIdsBySearchExpression(latestArticles(any), subject), cedar, alder, birch);

        ComponentValue byValue = new ComponentValue("story", "headline", null, -2);
        // Sort order 2 orders by headline ascending, Alder, Birch, Cedar; sort order 3 below
        // reverses it.
        byValue.setSortOrder(2);
        assertEquals(Arrays.asList(alder, birch, cedar),
                     Arrays.asList(service.findContentIdsBySearchExpression(latestArticles(byValue), subject)));
        byValue = new ComponentValue("story", "headline", null, -2);
        byValue.setSortOrder(3);
        assertEquals(Arrays.asList(cedar, birch, alder),
                     Arrays.asList(service.findContentIdsBySearchExpression(latestArticles(byValue), subject)));
        // The sleeps gave each story its own commit second, so sorting descending by time puts
        // Birch, the last committed, first.
        CommittedTime byTime = new CommittedTime(0, 5);
        byTime.setSortOrder(3);
        assertEquals(Arrays.asList(birch, alder, cedar), Arrays.asList(service.findContentIdsBySearchExpression(
            byTime.and(latestArticles(new ComponentValue("story", "headline", null, -2))), subject)));

        ReferringTo seeGroup = new ReferringTo(unversioned(cedar), "see%", "main");
        seeGroup.setGroupOp(7);
        assertFound(service.findContentIdsBySearchExpression(seeGroup, subject), seeAlso);
        // Name op 7 makes m_in a pattern that matches the reference name main, while the group
        // links is matched exactly.
        ReferringTo mainName = new ReferringTo(unversioned(cedar), "links", "m_in");
        mainName.setNameOp(7);
        assertFound(service.findContentIdsBySearchExpression(mainName, subject), links);
    }

    private static SearchExpression latestArticles(SearchExpression expr)
    {
        // Alpha and Beta also pass these two conditions, so the caller's component condition is
        // what leaves them out.
        return expr.and(new Major(1)).and(new Version(-8));
    }

    /** Commits an Article with a story/headline and, if given, a component in another group. */
    private VersionedContentId story(String headline, String otherGroup) throws Exception
    {
        TestCommand cmd = new TestCommand(1, null).component("story", "headline", headline);
        // The same headline goes into both groups, so only the group patterns decide which story
        // matches.
        return commit(otherGroup == null ? cmd : cmd.component(otherGroup, "headline", headline), admin);
    }

    private VersionedContentId commit(TestCommand cmd, Caller by) throws Exception
    {
        // The content is created with no source and locked by the given caller, then saved and
        // committed in that order, so the committed version carries the command's data.
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(cmd.major, -2, -999), null, null, by);
        cm.getContent(id).save(cmd, by);
        cm.getContent(id).commit(by);
        return id;
    }

    @Test
    public void securityChildrenAndReferringContents() throws Exception
    {
        StdContentId alphaId = new StdContentId(alpha.getMajor(), alpha.getMinor());

        // Beta and Gamma are children because commit set their security id to Alpha.
        assertFound(service.getSecurityChildren(alphaId, subject), unversioned(beta), unversioned(gamma));
        // As with Version above, -7 gives the newest version that holds the reference and -8 the
        // latest committed one; a reference name nobody used finds nothing.
        assertFound(service.getReferringContentIds(alphaId, -7, "article", "related", subject), betaNext, gamma);
        assertFound(service.getReferringContentIds(alphaId, -8, "article", "related", subject), beta, gamma);
        assertFound(service.getReferringContentIds(alphaId, -8, "article", "other", subject));
    }

    @Test
    public void userDataByAttributeValues() throws Exception
    {
        // A user data content in major 18 whose external id is other's user id, so its loginName
        // is found as other's.
        TestCommand cmd = new TestCommand(18, null).component("user", "loginName", "other");
        cmd.externalId = "other-id";
        commit(cmd, admin);
        String[] user = {"user"};

        // The arrays are read position by position as group, name, op and value, and every
        // position must hold for the same user. Op 0 matches the value, op 1 any other value (here
        // user id 98), and op 2 is a pattern, as in the call with login% and o% below.
        assertFound(users.findUserDataIdsByAttributeValues(user, new String[] {"loginName"}, new int[] {0},
                                                           new String[] {"other"}, admin), other.getUserId());
        assertFound(users.findUserDataIdsByAttributeValues(user, new String[] {"loginName"}, new int[] {1},
                                                           new String[] {"other"}, admin), new UserId("98"));
        // a wildcard in the name; two components of one user
        assertFound(users.findUserDataIdsByAttributeValues(new String[] {"user", "user"},
                                                           new String[] {"login%", "isLdapUser"}, new int[] {2, 0},
                                                           new String[] {"o%", "false"}, admin), other.getUserId());
    }
}
