/*
 * Runs the user security bean against an in-memory LDAP directory loaded from an LDIF file. The
 * directory is class-wide and also used by LdapRulesTest, while each test gets a freshly installed
 * database, a content server bean and an administrator login. configureLdap must run first in a
 * test for LDAP to be on; it commits the LDAP settings into the UserData configuration content.
 * Tests cover login through the directory and copying directory attributes into user data. They
 * also cover translating between login names and DNs, nested group membership, and refusals.
 */
package com.dorvavia.ejb.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.ejb.cm.CMServerLocal;
import com.dorvavia.ejb.cm.CMServerLocalHome;
import com.dorvavia.ejb.cm.ContentLocal;
import com.dorvavia.ejb.cm.TestCommand;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

import javax.ejb.FinderException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Users and groups from the LDAP stand-in (stubs/ldap/directory.ldif), configured in the UserData MajorConfig. */
public class LdapTest
{
    /**
     * DNs are kept in normalized lowercase form, the form that results are compared with, while
     * lookups are often fed mixed case.
     */
    static final String ALICE = "uid=alice,ou=people,dc=example,dc=org";
    static final String BOB = "uid=bob,ou=people,dc=example,dc=org";
    static final String STAFF = "cn=staff,ou=groups,dc=example,dc=org";
    static final String EDITORS = "cn=editors,ou=groups,dc=example,dc=org";

    /**
     * Static and package-visible so LdapRulesTest can start it and read its port through url().
     */
    static InMemoryDirectoryServer directory;

    private EjbTestSupport ejb;
    private UserSecurityHandlerLocal users;
    private CMServerLocal cm;
    private Caller admin;

    /** The LDAP stand-in, in-process on a loopback port. */
    @BeforeClass
    public static void startDirectory() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // The bind DN and password added here are the ones configureLdap writes into the settings.
        config.addAdditionalBindCredentials("cn=admin", "admin-pw");
        // Port 0 lets the system pick a free port; url() reads the actual port after listening
        // starts.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                                                                          0, null));
        directory = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the import.
        directory.importFromLDIF(true, "stubs/ldap/directory.ldif");
        directory.startListening();
    }

    @AfterClass
    public static void stopDirectory()
    {
        // Passing true also closes open client connections.
        directory.shutDown(true);
    }

    static String url()
    {
        return "ldap://127.0.0.1:" + directory.getListenPort();
    }

    @Before
    public void start() throws Exception
    {
        ejb = new EjbTestSupport();
        // The database is installed first because the sysadmin login below relies on the installed
        // user data.
        ejb.install();
        users = ejb.users();
        cm = ejb.home("CMServer", CMServerLocalHome.class).create();
        admin = users.login("sysadmin", "sysadmin");
    }

    @After
    public void stop() throws Exception
    {
        ejb.close();
    }

    /** Commits a new version of the UserData MajorConfig content (0,18) with the dorvavia.ldap group. */
    private void configureLdap() throws Exception
    {
        // A new locked version of content (0,18) is created with version 0 as the second argument;
        // the settings are saved into it and then committed.
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(0, 18, VersionedContentId.NEW_VERSION),
                                                       new VersionedContentId(0, 18, 0), null, admin);
        ContentLocal config = cm.getContent(id);
        // The mapping copies the directory's mail into contact:email, and the auto group ldap
        // takes any directory attribute under its own name.
        config.save(new TestCommand(0, null).component("dorvavia.ldap", "ldapUrl", url())
            .component("dorvavia.ldap", "ldapBindDn", "cn=admin")
            .component("dorvavia.ldap", "ldapBindPassword", "admin-pw")
            .component("dorvavia.ldap", "ldapUserSearchBase", "ou=people,dc=example,dc=org")
            .component("dorvavia.ldap", "ldapGroupSearchBase", "ou=groups,dc=example,dc=org")
            .component("dorvavia.ldap", "ldapAttributeMapping", "contact:email=mail")
            .component("dorvavia.ldap", "ldapAttributesGroupAuto", "ldap"), admin);
        config.commit(admin);
    }

    /** Creates and commits the (unversioned) user data of a user, as a caller does. */
    private VersionedContentId userData(String loginName, String externalId) throws Exception
    {
        // Major 18 with minor -2 and the unversioned marker create new user data; the externalId
        // set on the command becomes the user id later returned at login.
        VersionedContentId id = cm.createLockedContent(new VersionedContentId(18, -2, VersionedContentId.UNVERSIONED_VERSION), null, null, admin);
        TestCommand data = new TestCommand(18, null).component("user", "loginName", loginName);
        data.externalId = externalId;
        cm.getContent(id).save(data, admin);
        cm.getContent(id).commit(admin);
        return id;
    }

    @Test
    public void ldapUserLogsInWithTheDirectoryPasswordAndGetsItsAttributes() throws Exception
    {
        configureLdap();
        try {
            users.login("alice", "wrong");
            fail("wrong password");
        } catch (AuthenticationFailureException expected) {
        }
        // that first login registered her; then her user data is made
        VersionedContentId id = userData("alice", "alice-id");
        // The email is already filled from the directory's mail attribute once the data is
        // committed, before any successful login.
        assertEquals("alice@example.org", cm.getContent(id).getComponent("contact", "email", admin));
        // Changing mail in the directory afterwards lets the next login show that attributes are
        // read again at login.
        directory.modify(ALICE, new Modification(ModificationType.REPLACE, "mail", "alice@example.net"));

        Caller alice = users.login("alice", "alice-pw");
        // The caller carries the externalId given to the user data, not the DN or the login name.
        assertEquals(new UserId("alice-id"), alice.getUserId());
        assertTrue(users.isLdapUser("alice"));
        ContentLocal data = cm.getContent(id);
        assertEquals("alice@example.net", data.getComponent("contact", "email", admin));
        // cn lands in the ldap group unmapped, through the auto group setting.
        assertEquals("Alice Ahlberg", data.getComponent("ldap", "cn", admin));
    }

    @Test
    public void namesTranslateBothWays() throws Exception
    {
        configureLdap();
        assertTrue(users.isConfiguredWithLdap());
        assertTrue(users.isConfiguredWithLdapGroups());
        // Login names match uid regardless of case, and both translations return normalized
        // lowercase forms.
        assertEquals(BOB, users.getDistinguishedNameByLoginName("Bob"));
        assertEquals("bob", users.getLoginNameByDistinguishedName("UID=Bob, OU=People,DC=example,DC=org"));
    }

    @Test
    public void withoutTheConfigurationLdapIsOff() throws Exception
    {
        // Without the committed settings, both checks report LDAP as off.
        assertFalse(users.isConfiguredWithLdap());
        assertFalse(users.isConfiguredWithLdapGroups());
    }

    @Test
    public void ldapGroupsAndNestedMembership() throws Exception
    {
        configureLdap();
        // A directory group is found as a local group by its DN, and its name comes from cn.
        GroupId staff = users.findGroupByLdapDistinguishedName(STAFF).getGroupId();
        assertEquals("staff", users.getGroup(staff).getName());
        assertEquals(Arrays.asList(staff), Arrays.asList(users.findGroupsByName("sta%")));
        GroupId editors = users.findGroupsByName("editors")[0];
        assertEquals(new HashSet(Arrays.asList(staff, editors)), new HashSet(Arrays.asList(users.findAllLdapGroups())));

        // The DN principal is a direct member of staff but not of editors, which is nested inside
        // staff.
        assertTrue(users.isMemberOf(staff, new LdapDN(ALICE)));
        assertFalse(users.isMemberOf(editors, new LdapDN(ALICE)));
        // The user id only reaches directory groups once user data ties it to a login name; the
        // assertion message names editors as the path into staff.
        userData("bob", "bob-id");
        assertTrue("a user id, through editors", users.isMemberOf(staff, new UserId("bob-id")));
    }

    @Test
    public void unknownNamesAndReadOnlyGroupsAreRefused() throws Exception
    {
        configureLdap();
        try {
            users.login("bob", "");
            fail("an empty password binds anonymously, it must not log in");
        } catch (AuthenticationFailureException expected) {
        }
        // Unknown names and entries of the wrong kind raise FinderException, whether a group DN is
        // asked for as a user or a user DN as a group.
        try {
            users.getDistinguishedNameByLoginName("nobody");
            fail("no such user");
        } catch (FinderException expected) {
        }
        try {
            users.getLoginNameByDistinguishedName(STAFF);
            fail("a group is no user");
        } catch (FinderException expected) {
        }
        try {
            users.findGroupByLdapDistinguishedName(ALICE);
            fail("a user is no group");
        } catch (FinderException expected) {
        }
        GroupId staff = users.findGroupByLdapDistinguishedName(STAFF).getGroupId();
        // Adding a member to a group that comes from the directory is refused with
        // PermissionDeniedException, even for the administrator.
        try {
            users.addGroupMember(staff, admin.getUserId(), admin);
            fail("LDAP groups are read only");
        } catch (PermissionDeniedException expected) {
        }
    }
}
