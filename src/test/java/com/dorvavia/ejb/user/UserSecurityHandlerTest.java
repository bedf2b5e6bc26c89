/*
 * Tests the user security bean through its local interface: logins and session keys, registration
 * and passwords, ACL ownership, group nesting, and the parallel-login setting. Before each test,
 * start installs a fresh EjbTestSupport, takes the bean from it and logs in as sysadmin, and after
 * each test stop closes it. The parallel-login test changes configuration and then calls stop and
 * start again to rebuild the bean with the new values, restoring the settings in a finally block.
 */
package com.dorvavia.ejb.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.ejb.Configuration;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

import java.util.Arrays;
import java.util.HashSet;

import javax.ejb.FinderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UserSecurityHandlerTest
{
    private EjbTestSupport ejb;

    private UserSecurityHandlerLocal users;

    /**
     * Session of the sysadmin login made in start, used as the acting caller for calls that need
     * permission.
     */
    private Caller admin;

    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        ejb.install();
        users = ejb.users();
        admin = users.login("sysadmin", "sysadmin");
    }

    @After
    public void stop() throws Exception
    {
        ejb.close();
    }

    @Test
    public void loginSessionsAndLogout() throws Exception
    {
        assertEquals(new UserId("98"), admin.getUserId());
        assertTrue(users.isLoggedIn(admin, 0));
        assertTrue(users.canAuthenticate("sysadmin", "sysadmin"));
        assertFalse(users.canAuthenticate("sysadmin", "wrong"));
        try {
            users.login("sysadmin", "wrong");
            fail("wrong password");
        } catch (AuthenticationFailureException expected) {
        }

        // A session key is tied to the name it was issued for, so renewing sysadmin's key under
        // the name alice must yield null.
        assertNull("the key was issued for sysadmin",
            users.renewSessionKey("alice", admin.getUserId(), admin.getSessionKey()));
        // Renewal under the right name issues a new key, and a caller built from the same user id
        // with that new key counts as logged in.
        String renewed = users.renewSessionKey("sysadmin", admin.getUserId(), admin.getSessionKey());
        assertNotEquals(admin.getSessionKey(), renewed);
        assertTrue(users.isLoggedIn(new Caller(admin.getUserId(), renewed), 0));

        // After logout the old caller, still holding the original key, no longer counts as logged
        // in.
        users.logout("sysadmin", admin);
        assertFalse(users.isLoggedIn(admin, 0));
    }

    @Test
    public void registrationAndPasswords() throws Exception
    {
        users.register("alice", "secret1");
        UserId alice = new UserId("alice-id");
        // This login form takes an explicit UserId, and the returned caller carries that id.
        Caller caller = users.login("alice", alice, "secret1");
        assertEquals(alice, caller.getUserId());
        try {
            // SysAdmin differs from the existing sysadmin only in letter case, yet the test
            // expects it to be rejected as not unique.
            users.register("SysAdmin", "another1");
            fail("the name is taken by a user with user data");
        } catch (NotUniqueException expected) {
        }
        try {
            // A three-character password is rejected while the seven-character secret1 is
            // accepted, so the minimum length lies between four and seven.
            users.register("bob", "abc");
            fail("too short");
        } catch (InvalidPasswordException expected) {
        }

        users.changePassword("alice", "secret1", "secret2");
        assertFalse(users.canAuthenticate("alice", "secret1"));
        users.setPassword("alice", "secret3", admin);
        assertTrue(users.canAuthenticate("alice", "secret3"));
        try {
            // Setting a password with a null caller is denied, and the check at the next assertion
            // shows the stored password was left unchanged.
            users.setPassword("alice", "secret4", null);
            fail("no caller");
        } catch (PermissionDeniedException expected) {
        }
        assertTrue(users.canAuthenticate("alice", "secret3"));

        assertTrue(users.getUser("alice").isActive());
        // updateActive returns the updated user info, so its active flag already reads false.
        assertFalse(users.updateActive("alice", false, admin).isActive());
        assertFalse(users.getUserRegistrationInfo("alice").isActive());
        // Only the login on alice's registration line is counted; the canAuthenticate checks in
        // between do not add to the count.
        assertEquals(1, users.getUser("alice").getNumberOfLogins());

        try {
            // Even an admin caller may not unregister its own account.
            users.unregister("sysadmin", admin);
            fail("a caller can not unregister itself");
        } catch (PermissionDeniedException expected) {
        }
        users.unregister("alice", admin);
        try {
            users.getUser("alice");
            fail("unregistered");
        } catch (FinderException expected) {
        }
    }

    @Test
    public void aclsAreChangedByTheirOwnersOnly() throws Exception
    {
        users.register("carol", "secret1");
        Caller carol = users.login("carol", new UserId("carol-id"), "secret1");

        // The ACL is created with admin as owner, which is what lets admin name it, add entries
        // and add owners next.
        AclId acl = users.createAcl(admin.getUserId()).getAclId();
        users.setAclName(acl, "editors", admin);
        AclEntry entry = new AclEntry(carol.getUserId());
        entry.addPermission("write");
        users.addAclEntry(acl, entry, admin);
        users.addAclOwner(acl, carol.getUserId(), admin);

        AclInfo info = users.getAcl(acl);
        assertEquals("editors", info.getName());
        assertEquals(carol.getUserId(), info.getEntries()[0].getPrincipalId());
        assertTrue(info.getEntries()[0].checkPermission("write"));
        assertTrue(users.isAclOwner(acl, carol.getUserId()));

        // Once carol is removed as owner, her attempt to rename the ACL must be denied even though
        // she still holds a write entry.
        users.removeAclOwner(acl, carol.getUserId(), admin);
        assertFalse(users.isAclOwner(acl, carol.getUserId()));
        try {
            users.setAclName(acl, "mine", carol);
            fail("carol does not own the acl");
        } catch (PermissionDeniedException expected) {
        }
        // removeAclEntry returns the ACL's new state; with carol's only entry gone the entry list
        // is empty.
        assertEquals(0, users.removeAclEntry(acl, carol.getUserId(), admin).getEntries().length);

        users.removeAcl(acl);
        try {
            users.getAcl(acl);
            fail("removed");
        } catch (FinderException expected) {
        }
    }

    /**
     * The two groups are made members of each other, so a permission check that follows group
     * entries could loop without end; the 60-second timeout fails the test if that happens.
     */
    @Test(timeout = 60000)
    public void aclGroupEntriesEndOnGroupsThatContainEachOther() throws Exception
    {
        GroupId first = users.createGroup(admin.getUserId()).getGroupId();
        GroupId second = users.createGroup(admin.getUserId()).getGroupId();
        users.addGroupMember(first, second, admin);
        users.addGroupMember(second, first, admin);
        AclId acl = users.createAcl(admin.getUserId()).getAclId();
        AclEntry entry = new AclEntry(first);
        entry.addPermission("read");
        users.addAclEntry(acl, entry, admin);

        // The check runs on the Acl entity's local interface, found by primary key through its
        // home, rather than through the user bean.
        AclLocal local = ejb.home("Acl", AclLocalHome.class).findByPrimaryKey(acl);
        // dave belongs to neither group, so the check must end and report no read permission.
        assertFalse(local.checkPermission(new UserId("dave-id"), "read"));
    }

    @Test
    public void groupsNestAndAreChangedByTheirOwnersOnly() throws Exception
    {
        UserId dave = new UserId("dave-id");
        UserId erin = new UserId("erin-id");
        GroupId outer = users.createGroup(admin.getUserId()).getGroupId();
        GroupId inner = users.createGroup(admin.getUserId()).getGroupId();
        users.setGroupName(outer, "outer", admin);
        users.setGroupName(inner, "inner", admin);
        users.addGroupMembers(inner, new UserId[] {dave, erin}, admin);
        users.addGroupMember(outer, inner, admin);
        users.addGroupOwner(inner, erin, admin);

        // dave is a direct member only of inner, and inner is a member of outer, so this
        // membership holds through the nesting.
        assertTrue(users.isMemberOf(outer, dave));
        assertTrue(users.isGroupOwner(inner, erin));
        GroupInfo info = users.getGroup(inner);
        assertEquals(new HashSet(Arrays.asList(dave, erin)), new HashSet(Arrays.asList(info.getUserMembers())));
        // The pattern out% is expected to match outer but not inner.
        assertArrayEquals(new GroupId[] {outer}, users.findGroupsByName("out%"));
        assertArrayEquals(new GroupId[] {inner}, users.findGroupsByMember(dave));
        // Both groups were created with admin's id, so both are found by that owner.
        assertEquals(2, users.findGroupsByOwner(admin.getUserId()).length);
        assertEquals(2, users.getAllGroupIds().length);
        assertEquals(2, users.getGroups(new GroupId[] {outer, inner}).length);

        users.removeGroupMember(inner, dave, admin);
        // Removing dave from inner also ends his membership of outer, showing it was derived and
        // not stored.
        assertFalse(users.isMemberOf(outer, dave));
        users.register("frank", "secret1");
        Caller frank = users.login("frank", new UserId("frank-id"), "secret1");
        try {
            users.addGroupMember(outer, frank.getUserId(), frank);
            fail("frank does not own the group");
        } catch (PermissionDeniedException expected) {
        }
        users.removeGroupOwner(inner, erin, admin);
        users.removeGroup(outer);
        // Removing outer leaves only inner, as the count of one shows.
        assertEquals(1, users.getAllGroups().length);
    }

    @Test
    public void parallelLoginsAreLimitedByTheSetting() throws Exception
    {
        // Allows one parallel login; stop and start rebuild the bean so the setting takes effect,
        // and start itself logs in once.
        EjbTestSupport.configure(Configuration.NAME____NUMBER_OF_PARALLEL_LOGINS_ALLOWED, "1");
        try {
            stop();
            start();
            // The second login goes over the limit of one, so the older session from start is
            // logged out rather than the login failing.
            Caller second = users.login("sysadmin", "sysadmin");
            assertFalse("the older session is logged out", users.isLoggedIn(admin, 0));
            assertTrue(users.isLoggedIn(second, 0));

            // With blocking on, the login made in start already fills the one allowed slot, so the
            // next login must be denied instead.
            EjbTestSupport.configure(Configuration.NAME____BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL, "true");
            stop();
            start();
            try {
                users.login("sysadmin", "sysadmin");
                fail("blocked");
            } catch (PermissionDeniedException expected) {
            }
        } finally {
            // Both settings are set back to null in finally so later tests do not start with the
            // limit or the blocking behaviour.
            EjbTestSupport.configure(Configuration.NAME____NUMBER_OF_PARALLEL_LOGINS_ALLOWED, null);
            EjbTestSupport.configure(Configuration.NAME____BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL, null);
        }
    }
}
