/*
 * Checks LdapUtil on its own, outside the EJB layer, against the in-memory directory that LdapTest
 * starts and stops once for this class. Each test builds an LdapUtil from a settings map through
 * the ldap helper. That map always carries the server URL and the group search base. The tests
 * then probe settings parsing, DN normalization, modification checks and group lookups.
 */
package com.dorvavia.ejb.user;

import static com.dorvavia.ejb.user.LdapTest.ALICE;
import static com.dorvavia.ejb.user.LdapTest.EDITORS;
import static com.dorvavia.ejb.user.LdapTest.STAFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the LDAP jobs: the dorvavia.ldap settings, DN handling, group trees. */
public class LdapRulesTest
{
    @BeforeClass
    public static void startDirectory() throws Exception
    {
        // Reuses LdapTest's static directory, so the DN constants imported from that class name
        // entries in the same data.
        LdapTest.startDirectory();
    }

    @AfterClass
    public static void stopDirectory()
    {
        LdapTest.stopDirectory();
    }

    /** LdapUtil on the stand-in with the groups, and the settings name/value pairs. */
    private static LdapUtil ldap(String... settings) throws Exception
    {
        Map config = new HashMap();
        config.put("ldapUrl", LdapTest.url());
        config.put("ldapGroupSearchBase", "ou=groups,dc=example,dc=org");
        // The varargs are read as key, value pairs; a pair may overwrite the two defaults, as the
        // blank group base below does.
        for (int i = 0; i < settings.length; i += 2) {
            config.put(settings[i], settings[i + 1]);
        }
        return new LdapUtil(config);
    }

    @Test
    public void settingsAndTheirDefaults() throws Exception
    {
        // An empty map leaves LdapUtil unconfigured: no groups, a null DN for any login name, and
        // registration off.
        LdapUtil none = new LdapUtil(Collections.EMPTY_MAP);
        assertFalse(none.isConfigured());
        assertFalse(none.isConfiguredWithGroups());
        assertNull(none.getDistinguishedNameForUser("alice"));
        // A group search base of only whitespace counts as unset.
        assertFalse(ldap("ldapGroupSearchBase", " ").isConfiguredWithGroups());

        // The registration flag is given in capitals here, the reload interval in seconds and read
        // back in milliseconds (60 becomes 60000), and the time of day as hours and minutes.
        LdapUtil ldap = ldap("ldapCanRegisterUsers", "TRUE", "ldapReloadInterval", "60",
                             "ldapReloadTimeOfDay", "03:30", "ldapAttributesGroupAuto", "ldap",
                             "ldapAttributeMapping", "contact:email=mail, contact:name=cn");
        assertTrue(ldap.canRegisterUsers());
        assertFalse(none.canRegisterUsers());
        assertEquals(60000, ldap.getLdapReloadInterval());
        assertEquals(3, ldap.getLdapReloadTimeOfDay().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, ldap.getLdapReloadTimeOfDay().get(Calendar.MINUTE));
        // Mapped names resolve through the group:name=attribute list, so contact:email gives mail
        // and unmapped phone gives null; names in the auto group ldap map to themselves.
        assertEquals("mail", ldap.getLdapUserAttributeId("contact", "email"));
        assertNull(ldap.getLdapUserAttributeId("contact", "phone"));
        assertEquals("any", ldap.getLdapUserAttributeId("ldap", "any"));
        // isLdapUserAttribute takes a pattern with % as wildcard, so e% matches the mapped email
        // while p% matches nothing.
        assertTrue(ldap.isLdapUserAttribute("contact", "e%"));
        assertFalse(ldap.isLdapUserAttribute("contact", "p%"));

        // Each setting here must make the constructor throw ConfigurationException: two refused
        // password schemes, a non-numeric interval, a time without minutes and a mapping entry
        // without its group prefix.
        String[][] invalid = {{"ldapPasswordScheme", "{CRYPT}"}, {"ldapPasswordScheme", "{LEGACY}"},
            {"ldapReloadInterval", "soon"}, {"ldapReloadTimeOfDay", "3"}, {"ldapAttributeMapping", "email=mail"}};
        for (String[] setting : invalid) {
            try {
                ldap(setting);
                fail(Arrays.toString(setting));
            } catch (ConfigurationException expected) {
            }
        }
    }

    @Test
    public void distinguishedNamesAreNormalized() throws Exception
    {
        // Parts of a multi-valued RDN are sorted by attribute type, cn before uid, spaces after
        // commas are dropped and types lowercased; values are lowercased unless
        // ldapDowncaseDistinguishedNames is false.
        String dn = "UID=Bob+CN=Bob Berg, OU=People,DC=Example,DC=org";
        assertEquals("cn=bob berg+uid=bob,ou=people,dc=example,dc=org", ldap().normalizeDistinguishedName(dn));
        assertEquals("cn=Bob Berg+uid=Bob,ou=People,dc=Example,dc=org",
                     ldap("ldapDowncaseDistinguishedNames", "false").normalizeDistinguishedName(dn));
        // An escaped comma stays inside the value, and text that does not parse as a DN comes back
        // unchanged.
        assertEquals("cn=a\\, b,dc=org", ldap().normalizeDistinguishedName("CN=a\\, b,DC=org"));
        assertEquals("not a dn", ldap().normalizeDistinguishedName("not a dn"));
    }

    @Test
    public void groupTreesSplitNestedGroupsFromUsers() throws Exception
    {
        LdapUtil ldap = ldap();
        // The lookup accepts an unnormalized DN and returns the group named by its cn, with its
        // members split into nested groups and users.
        LdapUtil.LdapGroup staff = ldap.getGroupAttributes("CN=Staff, OU=Groups,DC=example,DC=org");
        assertEquals("staff", staff.getName());
        assertEquals(Arrays.asList(EDITORS), staff.getNestedGroups());
        assertEquals(Arrays.asList(ALICE), staff.getUsers());
        // isLdapEntryModified is true only for a timestamp older than the entry's own, or for an
        // entry that does not exist, while fetching that missing group throws
        // NameNotFoundException.
        assertFalse(ldap.isLdapEntryModified(STAFF, staff.getModifyTimestamp()));
        assertTrue(ldap.isLdapEntryModified(STAFF, staff.getModifyTimestamp() - 1));
        assertTrue(ldap.isLdapEntryModified("cn=gone,ou=groups,dc=example,dc=org", staff.getModifyTimestamp()));
        try {
            ldap.getGroupAttributes("cn=gone,ou=groups,dc=example,dc=org");
            fail("no such group");
        } catch (NameNotFoundException expected) {
        }
        assertTrue(ldap.isLdapGroup(EDITORS));
        assertFalse(ldap.isLdapGroup(ALICE));
        // In group names _ stands for one character: e_itors matches editors, while e_tors is one
        // letter short and finds nothing.
        assertEquals(Collections.singleton(EDITORS), ldap.getGroupsByName("e_itors"));
        assertTrue(ldap.getGroupsByName("e_tors").isEmpty());
    }
}
