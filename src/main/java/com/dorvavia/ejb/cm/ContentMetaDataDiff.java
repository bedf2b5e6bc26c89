/*
 * Records changes to content metadata under typed keys and passes each one to addDiffInternal.
 * There are four kinds: minor info per branch, tag info per tag id, version info per version, and
 * a single lock info entry. Two keys are equal only when their classes and int values both match,
 * so branch 3 and tag 3 stay distinct entries.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.BranchInfo;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;

public class ContentMetaDataDiff extends DataDiff
{
    /**
     * A single shared key is enough, because every LockInfoKey carries the same value and class
     * and they are all equal.
     */
    private static final LockInfoKey LOCK_INFO_KEY = new LockInfoKey();

    public void addMinorInfoDiff(int branch, BranchInfo newValue, boolean alreadyExists)
    {
        addDiffInternal(new MinorInfoBranchKey(branch), newValue, alreadyExists);
    }

    public void addTagInfoDiff(int tagId, TagInfo newValue, boolean alreadyExists)
    {
        addDiffInternal(new TagInfoTagIdKey(tagId), newValue, alreadyExists);
    }

    public void addVersionInfoDiff(int version, VersionInfo newValue, boolean alreadyExists)
    {
        addDiffInternal(new VersionInfoVersionKey(version), newValue, alreadyExists);
    }

    public void addLockInfoDiff(LockInfo newValue, boolean alreadyExists)
    {
        addDiffInternal(LOCK_INFO_KEY, newValue, alreadyExists);
    }

    public static class Key
    {
        public final int value;

        protected Key(int value)
        {
            this.value = value;
        }

        public boolean equals(Object other)
        {
            if (!(other instanceof Key)) {
                return false;
            }
            
            Key otherKey = (Key) other;

            // The class check keeps different kinds apart. For example, MinorInfoBranchKey(3) and
            // TagInfoTagIdKey(3) share a value but are not equal.
            return (this.value == otherKey.value && getClass().equals(otherKey.getClass()));
        }

        public int hashCode()
        {
            // Equal keys always share a class, so subclass hashCode overrides never break
            // consistency with equals.
            return value;
        }
    }

    public static class MinorInfoBranchKey extends Key
    {
        protected MinorInfoBranchKey(int branch)
        {
            super(branch);
        }
    }

    public static class TagInfoTagIdKey extends Key
    {
        protected TagInfoTagIdKey(int tagId)
        {
            super(tagId);
        }

        public int hashCode()
        {
            // XOR with a fixed constant spreads tag keys away from branch keys with the same
            // number. Equality is unaffected.
            return super.hashCode() ^ 0x12345678;
        }        
    }

    public static class VersionInfoVersionKey extends Key
    {
        protected VersionInfoVersionKey(int version)
        {
            super(version);
        }

        public int hashCode()
        {
            // Same idea as the tag key, using a different constant for version keys.
            return super.hashCode() ^ 0x7890abcd;
        }
    }
    
    public static class LockInfoKey extends Key
    {
        protected LockInfoKey()
        {
            // Integer.MAX_VALUE is a fixed value so that all lock keys are equal; the class check
            // keeps it from matching other kinds.
            super(Integer.MAX_VALUE);
        }
    }
}
