/*
 * Maps a lock description from the com.dorvavia.cm model to the service API types, rebuilding the
 * locked content id, the locking subject and the timeout as standard implementations. Each helper
 * returns null for null input, so a missing part stays null in the result instead of failing.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

public class LockInfoConverter
{
    public static LockInfo convertLockInfo(com.dorvavia.cm.LockInfo lock)
    {
        if (lock == null)
            return null;
        
        ContentId locked = convertContentId(lock.getLocked());
        CMSubject locker = convertCaller(lock.getLocker());

        return new StdLockInfo(locked,locker, lock.getLockTimeoutTime());
    }

    private static ContentId convertContentId(com.dorvavia.cm.ContentId contentId)
    {
        if (contentId == null)
            return null;

        // Versioned ids keep their version as a real content id; any other id keeps only major and
        // minor.
        if (contentId instanceof VersionedContentId)
            return convertVersionedContentId((VersionedContentId)contentId);
        else
            return new StdContentId(contentId.getMajor(), contentId.getMinor());
    }

    private static RealContentId convertVersionedContentId(VersionedContentId contentId)
    {
        if (contentId == null)
            return null;

        return new StdRealContentId(contentId.getMajor(), contentId.getMinor(), contentId.getVersion());
    }

    private static CMSubject convertCaller(Caller caller)
    {
        if (caller == null)
            return null;
        
        String principal = convertUserId(caller.getUserId());

        // The subject gets the principal id string and the caller's session key; the third
        // argument is left null.
        return new StdCMSubject(principal, caller.getSessionKey(), null);
    }

    private static String convertUserId(UserId userId)
    {
    	// A caller without a user id yields a null principal.
    	String userIdString = null;
    	
    	if (userId != null)
    	{
    		userIdString = userId.getPrincipalIdString();
    	}

        return userIdString;
    }
}
