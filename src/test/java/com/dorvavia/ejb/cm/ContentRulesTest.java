/*
 * Checks rules of the content model that run without a container: content id strings parse back to
 * equal ids, which versions count as symbolic, how repeated component changes fold into inserts,
 * updates and deletes, and how a lock matches its holder and expires. Each test builds plain value
 * objects and calls them directly, and map and toMap key expected values and diff results by
 * GroupNameKey so comparisons ignore iteration order.
 */
package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.GroupNameDataDiff.GroupNameKey;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.component.DynamicComponentsDiff;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class ContentRulesTest
{
    @Test
    public void contentIdStringsParseBack()
    {
        // The array covers a plain id, a concrete version, two named version constants and the
        // default stage version, so each kind of id string goes through the factory.
        ContentId[] ids = {new ContentId(1, 2), new VersionedContentId(1, 2, 1700000000),
                           new VersionedContentId(1, 2, VersionedContentId.LATEST_COMMITTED),
                           new VersionedContentId(1, 2, VersionedContentId.META_DATA_VERSION),
                           new ContentId(1, 2).getDefaultStageVersionId()};
        for (ContentId id : ids) {
            // Round trip: the string from getContentIdString must rebuild an equal id through
            // ServerContentIdFactory.
            assertEquals(id, ServerContentIdFactory.createContentId(id.getContentIdString()));
        }
        // The LATEST_COMMITTED constant is written by name rather than as a number, so major 1,
        // minor 2 gives "1.2.LATEST_COMMITTED".
        assertEquals("1.2.LATEST_COMMITTED", ids[2].getContentIdString());
    }

    @Test
    public void symbolicVersionsAreNegativeButNotTheMetaData()
    {
        assertTrue(new VersionedContentId(1, 2, VersionedContentId.LATEST).isSymbolicId());
        assertTrue(new ContentId(1, 2).getDefaultStageVersionId().isSymbolicId());
        // Unlike LATEST and the default stage version, the meta-data version is expected not to
        // count as symbolic, and neither is a concrete version such as 5.
        assertFalse(new VersionedContentId(1, 2, VersionedContentId.META_DATA_VERSION).isSymbolicId());
        assertFalse(new VersionedContentId(1, 2, 5).isSymbolicId());
        // equalsIgnoreVersion treats versions 5 and 6 of content 1.2 as the same content.
        assertTrue(new VersionedContentId(1, 2, 5).equalsIgnoreVersion(new VersionedContentId(1, 2, 6)));
    }

    @Test
    public void componentDiffsMergeInsertsUpdatesAndDeletes()
    {
        // Each addDiff call names a group, a key and a value, with null as the value for a
        // removal; later calls on the same key fold into earlier ones as the inline notes
        // describe.
        DynamicComponentsDiff diff = new DynamicComponentsDiff();
        diff.addDiff("g", "new", "1", false);
        diff.addDiff("g", "new", "2", true);       // still only to insert
        diff.addDiff("g", "old", null, true);      // delete
        diff.addDiff("g", "old", "3", false);      // deleted row comes back: update
        diff.addDiff("g", "gone", "4", false);
        diff.addDiff("g", "gone", null, false);    // inserted then removed: nothing

        // Only "new" remains to insert, with its last value "2", and only "old" remains to update,
        // with "3"; "gone" ends up nowhere, so there is nothing to delete.
        assertEquals(map("g", "new", "2"), toMap(diff.getEntriesToInsert()));
        assertEquals(map("g", "old", "3"), toMap(diff.getEntriesToUpdate()));
        assertFalse(diff.getKeysToDelete().hasNext());

        // getRemoved lists entries of the first array missing from the second: "b" is listed, "a"
        // is in both, and "c" is only in the second array.
        assertArrayEquals(new String[] {"b"}, DiffUtil.getRemoved(new String[] {"a", "b"}, new String[] {"a", "c"}));
    }

    @Test
    public void locksBelongToOneSessionUntilTheyExpire()
    {
        Caller holder = new Caller(new UserId("1"), "key-1");
        LockInfo lock = new LockInfo(holder, new VersionedContentId(1, 2, 3), System.currentTimeMillis() + 60000);

        assertTrue(lock.isLockedBy(holder));
        // The lock is held by user 1 with key-1, so the same user with another key and another
        // user with the same key both fail to match.
        assertFalse(lock.isLockedBy(new Caller(new UserId("1"), "key-2")));
        assertFalse(lock.isLockedBy(new Caller(new UserId("2"), "key-1")));
        assertFalse(lock.isLockedBy(4, holder));
        assertFalse(lock.hasExpired());
        // An expiry one millisecond in the past already counts as expired.
        assertTrue(new LockInfo(holder, new VersionedContentId(1, 2, 3), System.currentTimeMillis() - 1).hasExpired());
    }

    private static Map map(String group, String name, String value)
    {
        Map m = new HashMap();
        m.put(new GroupNameKey(group, name), value);
        return m;
    }

    /**
     * Drains the iterator, which yields Map.Entry objects, into a HashMap; the iterator cannot be
     * reused afterwards.
     */
    private static Map toMap(Iterator entries)
    {
        Map m = new HashMap();
        while (entries.hasNext()) {
            Map.Entry e = (Map.Entry) entries.next();
            m.put(e.getKey(), e.getValue());
        }
        return m;
    }
}
