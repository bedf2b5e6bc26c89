/*
 * Maps legacy-style content calls onto a shared CMServiceBean, which supplies every collaborator
 * used here: contentService, cmServer, idFactory and sessionContext. Most methods follow the same
 * path: resolve the incoming id through contentService, turn the CMSubject into a Caller with
 * service.getCaller, then delegate to contentService, cmServer or the content's metadata. Checked
 * finder, lock, session and permission exceptions are rethrown as CMS exceptions with fixed
 * numeric codes. The two write paths that edit metadata or saved content,
 * setContentMetaDataComponent and legacySave, mark the session context rollback-only on most
 * failures before rethrowing. The lookups legacyLoad, loadContentInfo and getLatestVersion answer
 * null for a null id.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSNotImplementedException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

public class EJBLegacyService {
    protected static final String CLASS = EJBLegacyService.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * The only state this class holds, set once by the constructor with no null check, so a null
     * bean surfaces as a NullPointerException on the first delegated call.
     */
    protected CMServiceBean service;

    public EJBLegacyService(CMServiceBean service) {
        this.service = service;
    }

    /**
     * A value of -1 for fixedMinor or fixedVersion means the caller fixes nothing and the service
     * allocates a value. For example, major 7, fixedMinor -1, fixedVersion 5 and versioned true
     * gives minor command -2 and version 5; the new VersionedContentId is then mapped back to a
     * RealContentId.
     */
    public RealContentId createNewContent(int major,
            int fixedMinor, int fixedVersion,
            boolean versioned, int versionInfoHistory,
            CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        // -2: create a new minor, -999: create a new version, -6: unversioned
        int minorCmd = fixedMinor != -1 ? fixedMinor
                : -2;
        int versionCmd = fixedVersion != -1 ? fixedVersion
                : VersionedContentId.NEW_VERSION;
        // An unversioned request overrides any fixed version, so fixedVersion 5 with versioned
        // false still becomes UNVERSIONED_VERSION.
        versionCmd = versioned ? versionCmd
                : VersionedContentId.UNVERSIONED_VERSION;

        // No source id is passed here, unlike createNewVersion; the history count is forwarded
        // unchanged.
        VersionedContentId vid = service.contentService
                .createContent(major,
                               minorCmd,
                               versionCmd,
                               null,
                               null,
                               versionInfoHistory,
                               false,
                               service.getCaller(caller));

        return service.contentService.getRealContentId(vid);
    }

    /**
     * Keeps the major and minor of rid and passes rid itself as the source, so only the version
     * part changes; -1 again asks for a newly allocated version.
     */
    public RealContentId createNewVersion(RealContentId rid,
            int fixedVersion, CMSubject caller)
        throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
        // Checked first because rid.getMajor() and rid.getMinor() are read below.
        service.assertNotNull(rid, "Can not createNewVersion with null id");

        int versionCmd = fixedVersion != -1 ?
                         fixedVersion : VersionedContentId.NEW_VERSION;

        // The history count is fixed at 0 here, unlike createNewContent, which forwards the
        // caller's value.
        VersionedContentId vid = service.contentService
                .createContent(rid.getMajor(),
                               rid.getMinor(),
                               versionCmd,
                               rid,
                               null,
                               0,
                               false,
                               service.getCaller(caller));

        return service.contentService.getRealContentId(vid);
    }

    /**
     * The raw CMSubject goes to commit, not a converted Caller. A failing commit ends the loop
     * with its exception, so later commands in the sorted order are never attempted.
     */
    public ContentTransfer[] batchCommit(ContentTransferCommand[] cmds,
            ContentTransferFilter filter, CMSubject caller) throws CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        // Commit in the handler's sorted order; results are collected per command.
        ContentIdArrayHandler handler = new ContentIdArrayHandler(cmds, service.idFactory);
        ContentTransferCommand[] sortedCmds = handler.getSortedCommands();

        for (int i = 0; i < sortedCmds.length; i++) {
            ContentTransferCommand cmd = sortedCmds[i];
            ContentTransfer transfer =
                    service.contentService.commit(cmd, filter, caller);

            // Results are keyed by command so the handler can place them back in input order even
            // though commits ran in sorted order.
            handler.setResult(cmd, transfer);
        }

        // The target array is sized from the original cmds, not from sortedCmds, so results line
        // up with the caller's positions.
        return (ContentTransfer[]) handler.getResult(new ContentTransfer[cmds.length]);
    }

    /**
     * Reads one named component from one metadata group, resolving the public id to the internal
     * ContentId, then to its metadata record.
     */
    public String getContentMetaDataComponent(ContentId id, String groupName,
            String name, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException {
        try {
            com.dorvavia.cm.ContentId pureId =
                    service.contentService.getPureContentId(id);

            ContentMetaDataLocal md = service.contentService
                                      .getContentMetaData(pureId);

            return md.getComponent(groupName, name, service.getCaller(caller));
        } catch (MinorFinderException e) {
            throw new CMSNotFoundException(40402,
                                           "No such content " + id + ": " + e,
                                           e);
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400,
                                           "No such content " + id + ": " + e,
                                           e);
        } catch (InvalidSessionKeyException e) {
            // Session and permission failures both surface as 40100, so callers cannot tell an
            // expired session from a denied read by code alone.
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        }
    }

    /**
     * Same lookup path as getContentMetaDataComponent, but returns the names of all groups visible
     * to the caller.
     */
    public String[] getContentMetaDataComponentGroupNames(ContentId id,
            CMSubject caller) throws CMSSecurityException,
            CMSNotFoundException {
        try {
            com.dorvavia.cm.ContentId pureId = service.contentService
                    .getPureContentId(id);

            ContentMetaDataLocal md = service.contentService
                    .getContentMetaData(pureId);

            return md.getComponentGroupNames(service.getCaller(caller));
        } catch (MinorFinderException e) {
            throw new CMSNotFoundException(40402,
                                           "No such content "
                                                   + id + ": " + e,
                                           e);
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400,
                                           "No such content "
                                                   + id + ": " + e,
                                           e);
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        }
    }

    /**
     * Lists the component names within one group, using the same id resolution and exception
     * mapping as the group-name lookup.
     */
    public String[] getContentMetaDataComponentNames(ContentId id,
            String groupName, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException {
        try {
            com.dorvavia.cm.ContentId pureId = service.contentService
                    .getPureContentId(id);

            ContentMetaDataLocal md = service.contentService
                    .getContentMetaData(pureId);

            return md.getComponentNames(groupName,
                    service.getCaller(caller));
        } catch (MinorFinderException e) {
            throw new CMSNotFoundException(40402,
                                           "No such content "
                                                   + id + ": " + e,
                                           e);
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400,
                                           "No such content "
                                                   + id + ": " + e,
                                           e);
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        }
    }

    /**
     * Unlike the read methods above, each failure marks the container transaction rollback-only
     * before rethrowing, so a partly applied metadata write is not committed.
     */
    public void setContentMetaDataComponent(ContentId id,
            String groupName, String name, String value,
            CMSubject caller) throws CMSSecurityException, CMSNotFoundException,
            CMSConflictException {
        try {
            com.dorvavia.cm.ContentId pureId = service.contentService
                    .getPureContentId(id);

            ContentMetaDataLocal md = service.contentService
                    .getContentMetaData(pureId);

            md.setComponent(groupName, name, value,
                    service.getCaller(caller));
        } catch (LockException e) {
            service.sessionContext.setRollbackOnly();
            // A lock conflict becomes 40902 and carries the converted lock holder information so
            // the client can report who holds the lock.
            throw new CMSConflictException(
                    40902,
                    LockInfoConverter.convertLockInfo(e.getLockInfo()),
                    e.getMessage(), e);
        } catch (MinorFinderException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40402,
                                           "No such content "
                                                   + id + ": " + e,
                                           e);
        } catch (InvalidSessionKeyException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        }
    }

    /**
     * A null id gives null rather than an exception; otherwise the real id is mapped to its
     * versioned id and both are handed to getContent with the final flag set to true.
     */
    public ContentTransfer legacyLoad(RealContentId contentId,
            ContentTransferFilter filter, CMSubject caller)
            throws CMSSecurityException {
        if (contentId == null) {
            return null;
        }

        VersionedContentId vid = service.contentService
                .getVersionedContentId(contentId);

        return service.contentService.getContent(vid, contentId, filter, caller, true);
    }

    /**
     * Saves only into a pre-allocated version; a command without one is rejected with 50100 before
     * any lookup is made.
     */
    public ContentTransfer legacySave(ContentTransferCommand cmd,
            ContentTransferFilter filter, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException,
            CMSConflictException {
        service.assertNotNull(cmd,
                                "Can not save a null command");

        // Declared outside the try so every catch message below can name the target version; it
        // stays null if getCaller fails before the id is read.
        RealContentId existingVersion = null;

        try {
            Caller caller = service.getCaller(subject);

            existingVersion = cmd.getPreAllocatedId();

            if (existingVersion == null) {
                throw new CMSNotImplementedException(
                        50100,
                        "No pre alloced id, only supported in legacy mode");
            }

            VersionedContentId vid = service.contentService
                    .getVersionedContentId(existingVersion);

            ContentMetaDataLocal meta = service.contentService
                    .getContentMetaData(vid);

            // The metadata is locked to the transaction before its lock info is read and the save
            // runs, so the lock state checked below is the one the save works against.
            meta.lockToTx();

            ContentLocal content = service.contentService.getContent(vid);

            boolean hasData = cmd.getContentData() != null;
            boolean unlock = false;
            LockInfo oldLockInfo = meta.getLockInfo();

            // The content is locked for the save only when the command carries data and the caller
            // already holds the metadata lock. For example, with data present and the caller as
            // locker, unlock becomes true: the content is locked, saved and read back, then
            // unlocked, and the metadata lock is taken again. A command without data skips all of
            // this.
            if (hasData &&
                LockInfo.isLockedBy(oldLockInfo, caller)) {
                content.lock(0L, caller);
                unlock = true;
            }

            service.contentService.save(cmd, content, subject);

            // Re-reads the just-saved version with the caller's filter, so the returned transfer
            // reflects what was actually stored.
            ContentTransfer transfer = service.contentService.getContent(vid, existingVersion, filter, subject, true);

            if (unlock) {
                content.unlock(caller);
                // The metadata lock is restored only if the lock seen before the save named a
                // locker.
                if (oldLockInfo.getLocker() != null) {
                    meta.lock(0L, caller);
                }
            }

            // A non-OK status on the read-back rolls back the save and is reported as not-found,
            // carrying the transfer's own status code.
            if (!StatusCode.isOk(transfer.getStatusCode())) {
                service.sessionContext.setRollbackOnly();
                throw new CMSNotFoundException(transfer.getStatusCode(),
                                               "Failed to read saved content");
            }

            return transfer;
        } catch (LdapAttributeInconcistencyException e) {
            // An LDAP attribute inconsistency is reported as conflict 40901, separate from the
            // lock conflict code 40902.
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40901,
                                           e.getMessage());
        } catch (LockException e) {
            service.sessionContext.setRollbackOnly();
            // The message names the target version and, when lock info is present, appends it so
            // the conflicting holder shows up in the text as well as in the converted lock info.
            String msg = "Could not save " + existingVersion
                         + ": " + e.getMessage();
            if (e.getLockInfo() != null) {
                msg += ". Lock conflict on " + e.getLockInfo();
            }
            throw new CMSConflictException(40902,
                                           LockInfoConverter
                                                   .convertLockInfo(e.getLockInfo()),
                                           msg,
                                           e);
        } catch (MinorFinderException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40402,
                                           "Could not save content "
                                                   + existingVersion + ": "
                                                   + e,
                                           e);
        } catch (IOException e) {
            // I/O failures during the save are reported as server error 50000 with the target
            // version in the message.
            throw new CMSServerException(50000,
                                         "Could not save " + existingVersion
                                                 + ": " + e.getMessage(),
                                         e);
        } catch (FinderException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40400,
                                           "Could not save content " + e
                                                   + " " + existingVersion + ": "
                                                   + e, e);
        } catch (InvalidSessionKeyException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        }
    }

    /**
     * Missing content is not an error here: a minor-level miss or CMSNotFoundException is logged
     * at FINE and null is returned. Security exceptions still propagate.
     */
    public ContentInfo loadContentInfo(ContentId id, CMSubject caller)
            throws CMSSecurityException {
        if (id == null) {
            return null;
        }

        ContentInfo info = null;
        try {
            com.dorvavia.cm.ContentId pureId = service.contentService
                    .getPureContentId(id);

            ContentMetaDataLocal metaData = service.contentService
                    .getContentMetaData(pureId);

            // The metadata is bound to the current transaction before getContentInfo(true) reads
            // from it.
            metaData.bindToTx();

            info = metaData.getContentInfo(true);
        } catch (MinorFinderException e) {
            logger.logp(Level.FINE, CLASS, "loadContentInfo", "Minor not found "
                    + id, e);
        } catch (CMSNotFoundException e) {
            logger.logp(Level.FINE, CLASS, "loadContentInfo",
                        "Content not found " + id, e);
            // ok, null
        }

        return info;
    }

    /**
     * Resolves the id's metadata, asks for the latest version with argument 0 and builds a
     * RealContentId for it. For example, a latest version of 3 gives createRealContentId(id, 3); a
     * result of -99 or a missing minor gives null.
     */
    public RealContentId getLatestVersion(ContentId id, CMSubject caller)
            throws CMSSecurityException {
        if (id == null) {
            return null;
        }

        RealContentId latestId = null;

        try {
            com.dorvavia.cm.ContentId pureId = service.contentService
                    .getPureContentId(id);

            ContentMetaDataLocal metaData = service.contentService
                    .getContentMetaData(pureId);

            int latestVersion = metaData.getLatestVersion(0);

            // -99 means there is no version
            if (latestVersion != -99) {
                latestId = service.idFactory.createRealContentId(id,
                        latestVersion);
            }
        } catch (MinorFinderException e) {
            logger.logp(Level.FINE, CLASS, "getLatestVersion", "Minor not found "
                    + id, e);
        }

        return latestId;
    }

    /**
     * Only FinderException is translated, to 40400; any other exception thrown by cmServer passes
     * through as declared.
     */
    public int countContentIdsBySearchExpression(SearchExpression searchExpr,
            CMSubject subject) throws CMSSecurityException,
            CMSNotFoundException {
        try {
            // The count runs with the converted Caller, so the result covers what that caller may
            // see.
            return service.cmServer.countContentIdsBySearchExpression(
                    searchExpr, service.getCaller(subject));
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400, e
                    .getMessage(), e);
        }
    }

    /**
     * Unpaged search: every match from cmServer is returned in one array.
     */
    public Object[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException {
        try {
            return service.cmServer.findContentIdsBySearchExpression(
                                        searchExpr, service.getCaller(subject));
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400,
                    e.getMessage(), e);
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        }
    }

    /**
     * limit and offset are passed through unchanged, so their meaning and range checks are those
     * of cmServer.
     */
    public Object[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, int limit, int offset,
            CMSubject subject) throws CMSSecurityException,
            CMSNotFoundException {
        try {
            return service.cmServer.findContentIdsBySearchExpression(
                                    searchExpr, limit, offset,
                                    service.getCaller(subject));
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400,
                    e.getMessage(), e);
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        }
    }

    /**
     * The public id is first converted with getCMContentId because cmServer works on its own id
     * type.
     */
    public Object[] getSecurityChildren(ContentId inContentId, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException {
        try {
            return service.cmServer.getSecurityChildren(
                    service.contentService.getCMContentId(inContentId), service
                            .getCaller(subject));
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400, e
                    .getMessage(), e);
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        }
    }

    /**
     * versionFlag, groupName and name are forwarded as given to cmServer, which finds content that
     * refers to the converted id.
     */
    public Object[] getReferringContentIds(ContentId inContentId,
            int versionFlag, String groupName, String name,
            CMSubject subject) throws CMSSecurityException,
            CMSNotFoundException {
        try {
            return service.cmServer.getReferringContentIds(
                    service.contentService.getCMContentId(inContentId),
                    versionFlag, groupName, name, service
                            .getCaller(subject));
        } catch (FinderException e) {
            throw new CMSNotFoundException(40400, e
                    .getMessage(), e);
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100, e
                    .getMessage(), e);
        }
    }
}
