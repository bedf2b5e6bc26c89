/*
 * Checks small service-side conversions without a container: how ids are parsed and ordered, how a
 * service subject becomes a caller, and how a lock info is converted to the service form.
 */
package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import org.junit.Test;

public class ServiceRulesTest
{
    @Test
    public void serviceIdsParseAndSort()
    {
        StdIdFactory ids = new StdIdFactory();
        // A text id is read as major.minor.commit, and a content id plus a commit id gives the
        // same real id.
        assertEquals(new StdRealContentId(1, 2, 3), ids.createRealContentId("1.2.3"));
        assertEquals(new StdRealContentId(1, 2, 3), ids.createRealContentId(new StdContentId(1, 2), 3));
        // A content id sorts before a real id with the same major and minor, and minors compare as
        // numbers, so 2 comes before 10.
        assertTrue(new StdContentId(1, 2).compareTo(new StdRealContentId(1, 2, 3)) < 0);
        assertTrue(new StdRealContentId(1, 2, 3).compareTo(new StdRealContentId(1, 10, 1)) < 0);
        try {
            ids.createRealContentId("1.x.3");
            fail("malformed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void subjectsBecomeCallers()
    {
        // The subject's first value becomes the user id and the second the session key; a null
        // first value gives a null user id.
        Caller caller = new CallerTranslator().getCaller(new StdCMSubject("98", "key", null));
        assertEquals(new UserId("98"), caller.getUserId());
        assertEquals("key", caller.getSessionKey());
        assertNull(new CallerTranslator().getCaller(new StdCMSubject(null, "key", null)).getUserId());
    }

    @Test
    public void lockInfosConvertToTheServiceForm()
    {
        Caller locker = new Caller(new UserId("98"), "key");
        LockInfo lock = LockInfoConverter.convertLockInfo(
            new com.dorvavia.cm.LockInfo(locker, new VersionedContentId(1, 2, 3), 5000L));
        // The locked id, the locker's user id as principal, and the timeout all carry over
        // unchanged.
        assertEquals(new StdRealContentId(1, 2, 3), lock.getLocked());
        assertEquals("98", lock.getLocker().getPrincipal());
        assertEquals(5000L, lock.getLockTimeoutTime());
        assertNull(LockInfoConverter.convertLockInfo(null));
    }
}
