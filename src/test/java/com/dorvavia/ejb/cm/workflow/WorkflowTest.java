/*
 * Tests content workflows through the service. Each test defines a workflow type that names a
 * handler class and holds its settings as components, commits a Workflow on it, puts an article
 * under it, and commits further versions with update. Actions are taken with act. Results are read
 * back as a version's state and open actions, the version its public tag points at, approval data,
 * edition numbers and JMS events. The helpers build on each other: workflow, then article, then
 * update, since update needs a committed id already under the workflow.
 */
package com.dorvavia.ejb.cm.workflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.ejb.cm.CMServerLocal;
import com.dorvavia.ejb.cm.CMServerLocalHome;
import com.dorvavia.ejb.cm.CMServiceLocal;
import com.dorvavia.ejb.cm.CMServiceLocalHome;
import com.dorvavia.ejb.cm.ContentMetaDataLocalHome;
import com.dorvavia.ejb.cm.TestCommand;
import com.dorvavia.ejb.user.UserSecurityHandlerLocal;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.legacy.ContentWorkflowInfo;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WorkflowTest
{
    /**
     * Service commits ask for no content, version or data info back; only the returned real id is
     * used.
     */
    private static final ContentTransferFilter NONE = new ContentTransferFilter() {
        public boolean getIncludeContentInfo() { return false; }
        public boolean getIncludeVersionInfo() { return false; }
        public boolean getIncludeContentData() { return false; }
    };

    /** A ComponentWorkflowHandler: draft -publish-> published, a commit goes back to draft, kill ends it. */
    private static final String[] EDITORIAL = {
        "default", "sendTransitionEvent", "true",
        "state0", "name", "draft", "state1", "name", "published", "state1", "isPublic", "true",
        "state2", "name", "dead", "state2", "isDead", "true",
        "transition0", "name", "publish", "transition0", "fromState", "draft", "transition0", "toState", "published",
        "transition1", "name", "commit", "transition1", "fromState", "published", "transition1", "toState", "draft",
        "transition2", "name", "kill", "transition2", "fromState", "published", "transition2", "toState", "dead",
        "transition2", "sendEvent", "false"};

    private EjbTestSupport ejb;
    private CMServiceLocal cms;
    private UserSecurityHandlerLocal users;
    private CMSubject admin;

    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        ejb.install();
        users = ejb.users();
        admin = EjbTestSupport.subject(users.login("sysadmin", "sysadmin"));
        cms = ejb.home("CMService", CMServiceLocalHome.class).create();
    }

    @After
    public void stop() throws Exception
    {
        ejb.close();
    }

    private RealContentId commit(TestCommand cmd) throws Exception
    {
        return cms.commit(cmd, NONE, admin).getRealContentId();
    }

    /** Commits a new version on top of the latest committed one. */
    private RealContentId update(final RealContentId latest) throws Exception
    {
        // The anonymous subclass reports latest as its own real id; with command 3 and
        // latestCommittedId set, the commit becomes a new version of that content rather than a
        // new content.
        TestCommand cmd = new TestCommand(latest.getMajor(), null) {
            public RealContentId getRealContentId() { return latest; }
        };
        cmd.command = 3;
        cmd.latestCommittedId = latest;
        return commit(cmd.component("article", "title", "changed"));
    }

    /** A WorkflowType content naming the handler class (with more components in triples) and a Workflow on it. */
    private RealContentId workflow(String handler, String... components) throws Exception
    {
        // Major 10 holds the type; the components array is read in triples of group, name and
        // value, so its length must be a multiple of three.
        TestCommand type = new TestCommand(10, null).component("dorvavia.WorkflowType", "handlerClassName", handler);
        for (int i = 0; i < components.length; i += 3) {
            type.component(components[i], components[i + 1], components[i + 2]);
        }
        RealContentId typeId = commit(type);
        // Major 11 holds the Workflow, which refers to the type by its unversioned id.
        return commit(new TestCommand(11, null).reference("dorvavia.Workflow", "typeId",
                                                           new StdContentId(typeId.getMajor(), typeId.getMinor())));
    }

    /** A committed article put under the workflow. */
    private RealContentId article(RealContentId workflow) throws Exception
    {
        // The first version is committed before the workflow is set, so only later versions are
        // committed under it.
        RealContentId id = commit(new TestCommand(1, null).component("article", "title", "T"));
        cms.setContentWorkflowId(id, workflow, admin);
        return id;
    }

    private String state(RealContentId id) throws Exception
    {
        WorkflowState state = cms.getVersionWorkflowInfo(id, admin).getState();
        // Null when the version has no workflow state.
        return state == null ? null : state.getName();
    }

    private static String[] names(Object[] namedObjects)
    {
        List names = new ArrayList();
        for (Object o : namedObjects) {
            // Every element must be a WorkflowState or a WorkflowAction; sorting makes the
            // comparisons independent of the order the service returns.
            names.add(o instanceof WorkflowState ? ((WorkflowState) o).getName() : ((WorkflowAction) o).getName());
        }
        java.util.Collections.sort(names);
        return (String[]) names.toArray(new String[0]);
    }

    private void act(RealContentId id, String action) throws Exception
    {
        // An action open from the current state is taken using the object the service listed.
        for (WorkflowAction a : cms.getVersionWorkflowInfo(id, admin).getActions()) {
            if (a.getName().equals(action)) {
                cms.doContentWorkflowAction(id, a, admin);
                return;
            }
        }
        // Otherwise a new action with that name is sent anyway, so tests can try actions that are
        // not open and see whether they are refused or ignored.
        cms.doContentWorkflowAction(id, new WorkflowAction(action, action), admin);
    }

    /** The version the public tag points at, -99 if none. */
    private int publicVersion(RealContentId id) throws Exception
    {
        ContentId cid = new ContentId(id.getMajor(), id.getMinor());
        // Reads the content's metadata version and translates the default stage version, the
        // public tag, into the version it points at.
        return ejb.home("ContentMetaData", ContentMetaDataLocalHome.class)
            .findByPrimaryKey(new VersionedContentId(cid, VersionedContentId.META_DATA_VERSION))
            .translateSymbolicVersion(cid.getDefaultStageVersionId().getVersion(), 0);
    }

    @Test
    public void setContentWorkflowIdPutsTheContentUnderTheWorkflow() throws Exception
    {
        RealContentId wf = workflow(TestWorkflowHandlers.TestWorkflowHandler1.class.getName());
        RealContentId id = article(wf);

        ContentWorkflowInfo info = cms.getContentWorkflowInfo(id, admin);
        // Only the commit id and minor of the workflow id are compared.
        assertEquals(wf.getCommitId(), info.getWorkflowId().getCommitId());
        assertEquals(wf.getMinor(), info.getWorkflowId().getMinor());
        // TestWorkflowHandler1 gives the version the state Need approve.
        assertEquals("Need approve", info.getVersions()[0].getState().getName());
    }

    @Test
    public void infosDescribeTheStatesAndTheActionsOpenFromTheState() throws Exception
    {
        RealContentId wf = workflow(ComponentWorkflowHandler.class.getName(), EDITORIAL);
        WorkflowInfo info = cms.getWorkflowInfo(wf, admin);
        // States and actions of the whole type, sorted by name.
        assertArrayEquals(new String[] {"dead", "draft", "published"}, names(info.getStates()));
        assertArrayEquals(new String[] {"commit", "kill", "publish"}, names(info.getActions()));

        RealContentId v1 = article(wf);
        RealContentId v2 = update(v1);
        VersionWorkflowInfo[] versions = cms.getContentWorkflowInfo(v1, admin).getVersions();
        // v1 was committed before the workflow was set and v2 after it; versions[1] is v2, in
        // draft with only publish open.
        assertEquals(2, versions.length);
        assertEquals("draft", versions[1].getState().getName());
        assertArrayEquals(new String[] {"publish"}, names(versions[1].getActions()));

        act(v2, "publish");
        VersionWorkflowInfo version = cms.getVersionWorkflowInfo(v2, admin);
        assertEquals("published", version.getState().getName());
        assertArrayEquals(new String[] {"commit", "kill"}, names(version.getActions()));
    }

    @Test
    public void actionMovesTheStateSetsTheTagsAndPostsAnEvent() throws Exception
    {
        RealContentId v1 = article(workflow(ComponentWorkflowHandler.class.getName(), EDITORIAL));
        RealContentId v2 = update(v1);
        // The update under the workflow did not move the public tag, which still points at v1.
        assertEquals((int) v1.getCommitId(), publicVersion(v1));

        TopicConnection connection = ((TopicConnectionFactory) ejb.context
            .lookup("openejb:Resource/Default JMS Connection Factory")).createTopicConnection();
        try {
            TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            // The selector lets only workflow events through, and nothing is delivered until the
            // connection is started.
            TopicSubscriber events = session.createSubscriber(
                (Topic) ejb.context.lookup("openejb:Resource/jms/DorvaviaTopic"), "eventType = 'workflow'", false);
            connection.start();

            act(v2, "publish");
            // Waits up to ten seconds for the publish event, which carries the action name and the
            // version acted on.
            Message event = events.receive(10000);
            assertEquals("publish", event.getStringProperty("actionName"));
            assertEquals((int) v2.getCommitId(), event.getIntProperty("version"));

            act(v2, "kill");                         // sendEvent false on this transition
            // Nothing may arrive within one second of the kill.
            assertNull(events.receive(1000));
        } finally {
            // Closed in finally, so a failed assertion does not leave the JMS connection open.
            connection.close();
        }
        assertEquals("dead", state(v2));
        assertEquals(-99, publicVersion(v2));       // the dead state took the public tag away
    }

    @Test
    public void approvalIsRecordedAndWrongActionsOrCallersAreRefused() throws Exception
    {
        RealContentId v1 = article(workflow(SimpleWorkflowHandler.class.getName()));
        RealContentId v2 = update(v1);
        // Approve records who approved and when, and moves the public tag to v2.
        act(v2, "Approve");
        VersionWorkflowInfo info = cms.getVersionWorkflowInfo(v2, admin);
        assertEquals("Approved", info.getState().getName());
        assertEquals(admin.getPrincipal(), info.getApprovedBy());
        assertTrue(info.getApprovedTime() > 0);
        assertEquals((int) v2.getCommitId(), publicVersion(v2));

        try {
            act(v2, "Approve");                      // not open from Approved
            fail("Approve from Approved");
        } catch (EJBException expected) {
        }
        // The refused action leaves the state as it was.
        assertEquals("Approved", state(v2));

        // A new, uncommitted version, on which a workflow action fails with CMSNotFoundException.
        RealContentId uncommitted = cms.createNewVersion(v2, -999, admin);
        try {
            act(uncommitted, "Edit");
            fail("uncommitted version");
        } catch (CMSNotFoundException expected) {
        }

        users.register("other", "secret1");
        CMSubject other = EjbTestSupport.subject(users.login("other", new UserId("other-id"), "secret1"));
        // The administrator locks v2 for 60000, so the other user's action conflicts with that
        // lock.
        cms.lock(new com.dorvavia.service.cm.api.ContentId[] {v2}, 60000, admin);
        try {
            // Reuses an action listed earlier; the conflict leaves the state at Approved.
            cms.doContentWorkflowAction(v2, info.getActions()[0], other);
            fail("locked by the administrator");
        } catch (CMSConflictException expected) {
        }
        assertEquals("Approved", state(v2));
    }

    /** Each handler: is a new version public after its commit, and after a second commit once approved. */
    @Test
    public void eachHandlerRunsTheCommit() throws Exception
    {
        // Columns: handler class; the action taken on v2, or none; whether v2 is public right
        // after its commit; whether v3 is public after its commit; and the state v3 ends in.
        Object[][] cases = {
            {NoWorkflowWorkflowHandler.class, null, true, true, "public"},
            {NonPublicWorkflowHandler.class, null, false, false, null},
            {SimpleWorkflowHandler.class, "Approve", false, true, "Approved"},
            {ApproveEachVersionWorkflowHandler.class, "Approve", false, false, "Need approve"},
            {TestWorkflowHandlers.TestWorkflowHandler1.class, "Approve", false, true, "Approved"},
            {TestWorkflowHandlers.TestWorkflowHandler2.class, "Approve", false, true, "Approved"},
            {TestWorkflowHandlers.TestWorkflowHandler3.class, "Approve", false, false, "Need approve"},
            {ComponentWorkflowHandler.class, "publish", false, false, "draft"}};
        // Each case builds its own type, workflow and article, EDITORIAL is passed for every
        // handler, and the handler name labels each assertion so a failure shows its case.
        for (Object[] c : cases) {
            String handler = ((Class) c[0]).getName();
            RealContentId v2 = update(article(workflow(handler, EDITORIAL)));
            assertEquals(handler, c[2], publicVersion(v2) == (int) v2.getCommitId());
            if (c[1] != null) {
                act(v2, (String) c[1]);
                // Whenever an action was taken, v2 must then be public.
                assertEquals(handler, (int) v2.getCommitId(), publicVersion(v2));
            }
            RealContentId v3 = update(v2);
            assertEquals(handler, c[3], publicVersion(v3) == (int) v3.getCommitId());
            assertEquals(handler, c[4], state(v3));
        }
    }

    @Test
    public void aContentWithoutWorkflowTakesTheDefaultHandlerOfItsMajor() throws Exception
    {
        RealContentId v1 = commit(new TestCommand(1, null).component("article", "title", "T"));
        assertEquals((int) v1.getCommitId(), publicVersion(v1));
        Caller caller = users.login("sysadmin", "sysadmin");
        CMServerLocal cm = ejb.home("CMServer", CMServerLocalHome.class).create();
        // A new version of content 0.1 is created from its version 0 and saved with
        // NonPublicWorkflowHandler as the default handler class for the major.
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(0, 1, -999), new VersionedContentId(0, 1, 0),
                                                       null, caller);
        cm.getContent(id).save(new TestCommand(0, null).component("dorvavia.MajorWorkflow", "defaultWorkflowHandlerClass",
                                                                   NonPublicWorkflowHandler.class.getName()), caller);
        cm.getContent(id).commit(caller);

        // After that, a commit on v1's content, which has no workflow, leaves the public tag on
        // v1.
        assertEquals((int) v1.getCommitId(), publicVersion(update(v1)));
    }

    @Test
    public void branchTagStatesSetANewEditionTagEachTime() throws Exception
    {
        // Added to EDITORIAL: published becomes a branch tag state.
        RealContentId v1 = article(workflow(ComponentWorkflowHandler.class.getName(), concat(EDITORIAL,
            "state1", "branchTag", "true")));
        act(v1, "publish");
        RealContentId v2 = update(v1);
        act(v2, "publish");
        // Publishing v1 and then v2 counts two editions, and the public tag follows v2.
        assertEquals("2", cms.getContentMetaDataComponent(v2, "dorvavia.Workflow", "editionNo", admin));
        assertEquals((int) v2.getCommitId(), publicVersion(v2));
    }

    /** A condition that holds for no one, an operation that counts. */
    public static class Never implements WorkflowCondition
    {
        public boolean test(WorkflowStateStorage storage, WorkflowTransition transition, Caller user)
        {
            return false;
        }
    }

    public static class Count implements WorkflowOperation
    {
        /**
         * Static, so every instance shares it and it lives on between tests; the test resets it
         * before use.
         */
        static int runs;

        public void execute(WorkflowStateStorage storage, WorkflowTransition transition, Caller user)
        {
            runs++;
        }
    }

    @Test
    public void onlyOpenActionsWhoseConditionHoldsAreTaken() throws Exception
    {
        // Count runs on publish, and Never guards kill.
        RealContentId v1 = article(workflow(ComponentWorkflowHandler.class.getName(), concat(EDITORIAL,
            "transition0", "operation", Count.class.getName(),
            "transition2", "condition", Never.class.getName())));
        Count.runs = 0;
        act(v1, "kill");                             // not open from draft: nothing happens
        assertEquals("draft", state(v1));
        act(v1, "publish");
        // Count ran once, for the single publish.
        assertEquals(1, Count.runs);
        // Kill is open from published, but Never holds for no one, so both the state and the
        // public tag stay.
        act(v1, "kill");
        assertEquals("published", state(v1));
        assertEquals((int) v1.getCommitId(), publicVersion(v1));
    }

    @Test
    public void badWorkflowTypesAreRefused() throws Exception
    {
        // workflow() commits each definition without complaint, and the failure message is the
        // definition's last value, which tells the cases apart.
        String[][] bad = {
            concat(EDITORIAL, "transition2", "condition", Count.class.getName()),   // not a condition
            concat(EDITORIAL, "transition3", "name", "x", "transition3", "fromState", "draft",
                   "transition3", "toState", "nowhere"),
            {"state1", "name", "only"}};                                             // no initial state0
        for (String[] components : bad) {
            RealContentId wf = workflow(ComponentWorkflowHandler.class.getName(), components);
            try {
                // A bad type is refused, with an EJBException, only once its info is read.
                cms.getWorkflowInfo(wf, admin);
                fail(components[components.length - 1]);
            } catch (EJBException expected) {
            }
        }
    }

    private static String[] concat(String[] a, String... b)
    {
        // Copies a with room for b, then appends b, leaving a unchanged.
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
