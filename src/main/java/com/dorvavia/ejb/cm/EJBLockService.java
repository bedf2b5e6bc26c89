/*
 * Translates lock requests on content ids into calls on each id's content metadata, obtained
 * through the CMServiceBean's content service, and maps the resulting checked exceptions to CMS
 * exceptions. Each bulk method returns at once on a null array, resolves the caller from the
 * subject, then walks the ids in the order returned by ContentIdArrayHandler.getSortedIds. On most
 * failures the EJB transaction is marked rollback-only before throwing, so locks already taken or
 * released earlier in the same loop are undone with it. stealLocks is built from forcedUnlock
 * followed by lock, and getLock from getLocks.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotImplementedException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/**
 * Content lock service accessor facet.
 *
 */
public class EJBLockService
{
    protected static final String CLASS = EJBLockService.class.getName();
    /**
     * Used only for FINE-level trace messages when content cannot be found, with CLASS as the
     * source class name.
     */
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Shared bean supplying the caller lookup, null assertions, content and security services, the
     * server and the session context used for rollback.
     */
    protected CMServiceBean service;
    
    public EJBLockService(CMServiceBean service)
    {
        this.service = service;
    }

    /**
     * Locks every id for the caller, or none if any id fails, since each failure marks the
     * transaction rollback-only.
     */
    public void lock(ContentId[] contentIds, long lockTimeout, CMSubject subject)
    throws  CMSServerException,  CMSSecurityException,  CMSConflictException
    {
        // A null array is a no-op, not an error; an empty array also does nothing because the loop
        // never runs.
        if (contentIds == null) return; // acceptable!
        
        Caller caller = service.getCaller(subject);
        ContentIdArrayHandler idHandler = new ContentIdArrayHandler(contentIds);
        ContentId[] refs = idHandler.getSortedIds();
        ContentId currentId = null;
        try
        {
            for (int i = 0; i < refs.length; i++)
            {
                currentId = refs[i];
                service.assertNotNull(currentId, "Can not lock null id");
                com.dorvavia.cm.ContentId ccId = service.contentService.getPureContentId(currentId);
                ContentMetaDataLocal meta =
                    service.contentService.getContentMetaData(ccId);

                // Since the current lock implementation does not
                // throw an exception when an object is already locked we have to
                // try it and check the result.
                meta.lock(lockTimeout, caller);

                // The metadata lock call does not signal that another caller already holds the
                // lock, so ownership is checked afterwards; this CMSNotImplementedException is not
                // one of the caught types and leaves the method without the rollback call.
                if (!meta.isLocked(caller))
                    throw new CMSNotImplementedException(50100, "Could not lock " + ccId);
            }
        }
        catch (FinderException e)
        {
            // A missing content item aborts the whole batch with code 40904, unlike unlock and
            // forcedUnlock, which skip missing items.
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40904,
                    e.getMessage(), e);
        }
        catch (LockException e)
        {
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40902,
                LockInfoConverter.convertLockInfo(e.getLockInfo()), e.getMessage(), e);
        }
        catch (InvalidSessionKeyException e)
        {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                e.getMessage(), e);
        }
        catch (PermissionDeniedException e)
        {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                e.getMessage(), e);
        }
    }

    
    /**
     * Takes over each described lock by forcibly unlocking its content and then locking it again
     * for the given subject, one entry at a time.
     */
    public void stealLocks(LockInfo[] lockArray, CMSubject subject)
    throws  CMSServerException,  CMSSecurityException,  CMSConflictException
    {
        if (lockArray == null) return; // acceptable!
        for (int i = 0; i < lockArray.length; i++)
        {
            ContentId[] refs = new ContentId[1];
            refs[0] = lockArray[i].getLocked();
            service.assertNotNull(refs, "Can not lock null id");
            forcedUnlock(refs, subject);
            // Turns the stored absolute expiry into a remaining duration; an expiry 30000 ms after
            // the current time gives a timeout of 30000.
            lock(refs, lockArray[i].getLockTimeoutTime() - System.currentTimeMillis(), subject);
        }
    }

    /**
     * Releases the caller's locks; content that cannot be found is logged and skipped, while a
     * LockException from any id rolls back and ends the batch.
     */
    public void unlock(ContentId[] contentIds, CMSubject subject)
    throws CMSServerException, CMSSecurityException, CMSConflictException
    {
        if (contentIds == null) return; // acceptable!

        Caller caller = service.getCaller(subject);

        ContentIdArrayHandler idHandler = new ContentIdArrayHandler(contentIds);
        ContentId[] refs = idHandler.getSortedIds();
        ContentId currentId = null;

        try
        {
            for (int i = 0; i < refs.length; i++)
            {
                currentId = refs[i];
                service.assertNotNull(currentId, "Can not unlock null id");

                com.dorvavia.cm.ContentId ccId = service.contentService.getPureContentId(currentId);

                try
                {
                    // The finder call sits inside the per-id try so that a missing item does not
                    // stop the remaining ids from being unlocked.
                    ContentMetaDataLocal meta = service.contentService.getContentMetaData(ccId);
                    meta.unlock(caller);
                }
                catch (FinderException e)
                {
                    if(logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CLASS, "unlock", "Could not find content " + ccId +
                                e.getMessage(), e);
                    }
                }
            }
        }
        catch (LockException e)
        {
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40902,
                LockInfoConverter.convertLockInfo(e.getLockInfo()), e.getMessage(), e);
        }
    }

    /**
     * Checks that the caller holds a lock on every id, stopping at the first that fails.
     */
    public void assertLocked(ContentId[] contentIds, CMSubject subject)
    throws  CMSServerException,  CMSSecurityException,  CMSConflictException
    {
        if (contentIds == null) return; // acceptable!
        
        Caller caller = service.getCaller(subject);
        ContentIdArrayHandler idHandler = new ContentIdArrayHandler(contentIds);
        ContentId[] refs = idHandler.getSortedIds();
        ContentId currentId = null;
        try
        {
            for (int i = 0; i < refs.length; i++)
            {
                currentId = refs[i];
                service.assertNotNull(currentId, "Can not assertlock on null id");
                com.dorvavia.cm.ContentId ccId = service.contentService.getPureContentId(currentId);
                ContentMetaDataLocal meta =
                   service.contentService.getContentMetaData(ccId);
                meta.assertLocked(caller);
            }
        }
        catch (FinderException e)
        {
            // Both failures here use code 40902 and, unlike the other methods, leave the
            // transaction's rollback state unchanged.
            throw new CMSConflictException(40902,
                    e.getMessage(), e);
        }
        catch (LockException e)
        {
            throw new CMSConflictException(40902,
                LockInfoConverter.convertLockInfo(e.getLockInfo()), e.getMessage(), e);
        }
    }

    /**
     * Same flow as unlock, but calls forcedUnlock on the metadata; missing content is skipped and
     * security failures are also mapped, with code 40100.
     */
    public void forcedUnlock(ContentId[] contentIds, CMSubject subject)
    throws CMSServerException, CMSSecurityException,  CMSConflictException
    {
        if (contentIds == null) return; // acceptable!
        
        Caller caller = service.getCaller(subject);
        ContentIdArrayHandler idHandler = new ContentIdArrayHandler(contentIds);
        ContentId[] refs = idHandler.getSortedIds();
        ContentId currentId = null;

        try
        {
            for (int i = 0; i < refs.length; i++)
            {
                currentId = refs[i];
                service.assertNotNull(currentId, "Can not force unlock of null id");
                
                com.dorvavia.cm.ContentId ccId = service.contentService.getPureContentId(currentId);

                try
                {
                    ContentMetaDataLocal meta =
                        service.contentService.getContentMetaData(ccId);

                    meta.forcedUnlock(caller);
                }
                catch (FinderException e)
                {
                    if(logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CLASS, "forcedUnlock", "Could not find content " + ccId +
                                e.getMessage(), e);
                    }
                }
            }
        }
        catch (LockException e)
        {
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40902,
                LockInfoConverter.convertLockInfo(e.getLockInfo()), e.getMessage(), e);
        }
        catch (InvalidSessionKeyException e)
        {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                e.getMessage(), e);
        }
        catch (PermissionDeniedException e)
        {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                e.getMessage(), e);
        }
    }

    /**
     * Wraps the single id in a one-element array; a null id fails the null assertion inside
     * getLocks.
     */
    public LockInfo getLock(ContentId contentId, CMSubject subject)
    throws CMSServerException
    {
    	LockInfo[] infos = getLocks(new ContentId[] { contentId }, subject);
    	
    	return infos[0];
    }
    
    /**
     * Builds one result per id: null when the content is missing or unlocked, otherwise a
     * StdLockInfo naming the locker's subject and expiry time.
     */
    public LockInfo[] getLocks(ContentId[] contentIds, CMSubject subject)
    throws CMSServerException
    {
        if (contentIds == null) return null;
        
        // Resolves the caller for the subject; the result itself is not needed
        service.getCaller(subject);

        ContentIdArrayHandler idHandler = new ContentIdArrayHandler(contentIds);
        ContentId[] refs = idHandler.getSortedIds();
        ContentId currentId = null;

        for (int i = 0; i < refs.length; i++)
        {
            currentId = refs[i];
            service.assertNotNull(currentId, "Can not get lock on null id");

            com.dorvavia.cm.ContentId ccId = service.contentService.getPureContentId(currentId);
            try
            {
                ContentMetaDataLocal meta =
                    service.contentService.getContentMetaData(ccId);
                com.dorvavia.cm.LockInfo li = meta.getLockInfo();
                
                // Both a missing lock record and one without a locker count as unlocked.
                if (li == null || li.getLocker() == null)
                    idHandler.setResult(currentId, null);
                else
                {
                    Caller locker = li.getLocker();
                    // Rebuilds a CMSubject for the locking caller from its principal string and
                    // session key, so the result refers to the locker, not the requesting subject.
                    CMSubject lockerSubject = service.securityService.getCMSubject(
                           locker.getUserId().getPrincipalIdString(),
                           locker.getSessionKey(), null
                    );

                    idHandler.setResult(
                       currentId,
                       new StdLockInfo(currentId, lockerSubject, li.getLockTimeoutTime())
                    );
                }
            }
            catch (FinderException e)
            {
                // Missing content yields a null entry rather than an exception.
                idHandler.setResult(currentId, null);
                
                if(logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, CLASS, "getLocks", "Could not find content " + ccId +
                            e.getMessage(), e);
                }
            }
        }

        // The array handed to getResult is sized to the input array.
        return (LockInfo[])idHandler.getResult(new LockInfo[contentIds.length]);

    }
    
    /**
     * Delegates straight to the server with no caller resolution or null check.
     */
    public LockInfo[] getActiveLocks(CMSubject subject)
    {
        return service.cmServer.getActiveLocks(subject);
    }
}
