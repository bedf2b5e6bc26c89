/*
 * Local EJB view of the content-management server, through which callers look up majors, load and
 * create content, remove content or single versions, run searches, and query locks, references and
 * tag ids. Content is addressed by ContentId or VersionedContentId, and most operations take a
 * Caller whose permissions and session can make them fail with PermissionDeniedException or
 * InvalidSessionKeyException. Search comes as a count, a full result and a paged result over the
 * same SearchExpression. getActiveLocks is the exception, taking a CMSubject, which
 * CallerTranslator can turn into a Caller.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Local interface of the CMServer bean.
 */
public interface CMServerLocal extends EJBLocalObject {

    int getMajorByName(String majorName) throws FinderException;

    MajorInfoEjbImpl[] getHandledMajors();

    MajorInfoEjbImpl getMajorInfo(int major) throws FinderException;

    boolean refreshLdapAttributes(String userName, Caller caller) throws FinderException, LockException,
            PermissionDeniedException, InvalidSessionKeyException;

    ContentLocal getContent(VersionedContentId contentId) throws FinderException;

    VersionedContentId createLockedContent(VersionedContentId id, VersionedContentId templateContentId,
            ContentId systemFolderId, Caller caller) throws FinderException, CreateException, LockException,
            PermissionDeniedException, InvalidSessionKeyException;

    VersionedContentId[] removeContent(ContentId id, Caller caller) throws FinderException, RemoveException,
            LockException, PermissionDeniedException, InvalidSessionKeyException;

    VersionedContentId[] removeContentVersion(VersionedContentId id, Caller caller) throws FinderException,
            RemoveException, LockException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Unlike the list searches, counting declares only FinderException, so callers handle no
     * permission or session exception here.
     */
    int countContentIdsBySearchExpression(SearchExpression searchExpression, Caller caller)
            throws FinderException;

    VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpression, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Paged form of the search above: firstResult and maxResults bound which matching ids are
     * returned.
     */
    VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpression, int firstResult,
            int maxResults, Caller caller) throws FinderException, PermissionDeniedException,
            InvalidSessionKeyException;

    VersionedContentId findContentIdByExternalId(ExternalContentId contentId, Caller caller)
            throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    ContentId[] getSecurityChildren(ContentId pageId, Caller caller) throws FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Takes a CMSubject rather than a Caller and declares no checked exceptions.
     */
    LockInfo[] getActiveLocks(CMSubject caller);

    ContentId[] getReferringContentIds(ContentId contentId, int maxResult, String major,
            String attributeId, Caller caller) throws FinderException, PermissionDeniedException, InvalidSessionKeyException;

    int getTagIdByName(String name);

}
