/*
 * Checks session keys, password hashes and principal id strings without a database or directory.
 * One IdGenerator supplies the raw ids used in session keys and hashes and also the generator's
 * own password hash. The same instance is passed wherever hashing and verification need it.
 */
package com.dorvavia.ejb.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.PrincipalIdFactory;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.IdGenerator;

import org.junit.Test;

public class UserRulesTest
{
    private final IdGenerator ids = new IdGenerator("test", "187ba51717af34b8");

    @Test
    public void sessionKeysAreBoundToSecretUserAndExpiry()
    {
        UserId user = new UserId("42");
        // An expiry one minute ahead keeps the key valid for the test.
        long later = System.currentTimeMillis() + 60000;
        String key = Caller.generateSessionKey(user, "Alice", later, "secret", ids.createRawId(8));
        Caller caller = new Caller(user, key);

        // Validation fails when any bound part changes: the secret, the user id, the login name
        // inside the key, or an expiry in the past; a key without the expected form, such as "0",
        // fails too.
        assertTrue(caller.validateSessionKey("secret"));
        assertEquals("Alice", caller.getLoginName());
        assertFalse(caller.validateSessionKey("other secret"));
        assertFalse(new Caller(new UserId("43"), key).validateSessionKey("secret"));
        assertFalse(new Caller(user, key.replace("Alice", "Mallory")).validateSessionKey("secret"));
        String expired = Caller.generateSessionKey(user, "Alice", System.currentTimeMillis() - 1, "secret",
                                                   ids.createRawId(8));
        assertFalse(new Caller(user, expired).validateSessionKey("secret"));
        assertFalse(new Caller(user, "0").validateSessionKey("secret"));
    }

    @Test
    public void passwordHashesVerifyUnderEachScheme() throws Exception
    {
        // For each scheme the encoded hash starts with the scheme tag and verifies only the exact
        // password, including its space.
        for (String scheme : new String[] {"{SHA}", "{SSHA}", "{MD5}", "{SMD5}"}) {
            // parsePasswordScheme maps a tag to the numeric id that encodePassword takes, and an
            // unknown tag to -1.
            int id = LdapUtil.parsePasswordScheme(scheme);
            String hash = new String(LdapUtil.encodePassword("pass word", ids, id), "UTF-8");
            assertTrue(hash, hash.startsWith(scheme));
            assertTrue(scheme, UserSecurityHandlerBean.verifyPasswordHash("pass word", hash, ids));
            assertFalse(scheme, UserSecurityHandlerBean.verifyPasswordHash("password", hash, ids));
        }
        // Two encodings of the same password under scheme id 2 differ, so that scheme adds a salt.
        String salted = new String(LdapUtil.encodePassword("x", ids, 2), "UTF-8");
        assertNotEquals(salted, new String(LdapUtil.encodePassword("x", ids, 2), "UTF-8"));

        // The generator's own hash is deterministic and is accepted by verifyPasswordHash
        // alongside the tagged schemes.
        String legacy = ids.hashPassword("pass word");
        assertEquals(legacy, ids.hashPassword("pass word"));
        assertTrue(UserSecurityHandlerBean.verifyPasswordHash("pass word", legacy, ids));
        assertEquals(-1, LdapUtil.parsePasswordScheme("rot13"));
    }

    @Test
    public void principalIdsParseBackFromTheirStrings()
    {
        PrincipalId[] principals = {new UserId("98"), new GroupId(7), AllPrincipalsId.ALL_PRINCIPALS_ID,
                                    new LdapDN("uid=bob,ou=people")};
        // Each kind of principal, user, group, everyone and DN, round-trips through its string
        // form.
        for (PrincipalId p : principals) {
            assertEquals(p, PrincipalIdFactory.createPrincipalId(p.getPrincipalIdString()));
        }
        // The everyone id parses back to the very same singleton instance.
        assertSame(AllPrincipalsId.ALL_PRINCIPALS_ID,
                   PrincipalIdFactory.createPrincipalId(AllPrincipalsId.ALL_PRINCIPALS_ID.getPrincipalIdString()));
        // A user id whose text looks like a group string still differs from the group, and a group
        // string with a non-numeric id throws IllegalArgumentException.
        assertNotEquals(new UserId("group:7"), new GroupId(7));
        try {
            PrincipalIdFactory.createPrincipalId("group:x");
            fail("malformed group id");
        } catch (IllegalArgumentException expected) {
        }
    }
}
