package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventException;
import com.dorvavia.ejb.cm.workflow.WorkflowHandler;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * This bean contains all the administration for a major id, including
 * version control.
 */
public interface ContentMetaDataLocal extends ContentLocal
{
    /**
     * Returns a snapshot of the contentInfo for this content entry.
     */
    public ContentInfo getContentInfo(boolean acceptUncommittedContent) throws CMSNotFoundException;


    public VersionInfo[] getVersionInfos();

    /**
     * Returns the versionInfo for the given branch and version.
     * If version is unknown then null is returned.
     */
    public VersionInfo getVersionInfo(int version, int branch);

    /**
     * Shortcut method. /See getVersionInfo(int version, int branch).
     */
    public VersionInfo getVersionInfo(int version);

    /**
     * Returns the latest version for a specific branch.
     */
    public int getLatestVersion(int branch);

    /**
     * This is the committed counterpart of getLatestVersion for the same branch. minorinfo keeps
     * latestcommitted and latestversion per branch as two separate columns.
     */
    public int getLatestCommittedVersion(int branch);

    /**
     * Unversioned content can't setup tags and break. If this method
     * returns true then the content will definatly be unversioned.
     * If the method returns false there is no clue if it is versioned.
     */
    public boolean isUnversioned();

    /**
     * Returns the version for this unversioned content.
     */
    public int getUnversionedVersion();

    /**
     * This method contains the code for opening a new version. It is responsible
     * for creating a new version with the data information but with incremented versionId.
     * It is also responsible of copying the pointers to all wappers.
     */
    public int beginNewContentVersion(int startVersion, int branch, boolean unversioned, Caller caller)
        throws CreateException, LockException;


    /**
     * This method is used to reduce number of steps for save(). It replaces the three call
     * beginNewContentVersion, setData and commitNewContentVersion with one single call.
     * Set createNewVersion=false to perform only two calls setData and commitNewContentVersion.
     */
    public void beginNewContentVersion(int newVersion, int startVersion, int branch,
                                       boolean unversioned, Caller caller)
        throws CreateException, LockException;

    /**
     * Updates the components version for the given version.
     */
    public void updateComponentsVersion(int version);

    /**
     * Updates the contentReference version for the given version.
     */
    public void updateContentRefsVersion(int version);

    /**
     * Updates the files version for the given version.
     */
    public void updateFilesVersion(int version);

    /**
     * This method is specifically for the ContentComponent entity. It can tell if the
     * object belonging to the given version is referred by any version. If it is not
     * referred it can be removed.
     */
    public boolean isComponentsVersionReferred(int version);

    /**
     * This method is specifically for the ContentContentRef entity. It can tell if the
     * object belonging to the given version is referred by any version. If it is not
     * referred it can be removed.
     */
    public boolean isContentRefsVersionReferred(int version);

    /**
     * This method is specifically for the Files entity. It can tell if the
     * object belonging to the given version is referred by any version. If it is not
     * referred it can be removed.
     */
    public boolean isFilesVersionReferred(int version);

    /**
     * Commits the given new version.
     */
    public void commitNewContentVersion(int version, Caller caller)
        throws FinderException, LockException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * The tag ids and branch numbers come from the same id space: the statements in
     * ContentMetaDataSQL join both minorinfo.branch and taginfo.tagid to tagid.id.
     */
    public void setTag(int tagId, int version, boolean branch, boolean allowUpdate);

    /**
     * Declares only LockException, without the permission and session failures that the
     * Caller-based lock declares.
     */
    public void removeVersion(int version, Caller caller)
        throws LockException;

    /**
     * Takes an explicit version and a time to live in milliseconds. lock(long, Caller) differs by
     * arity, so calls never conflict. This one declares only LockException.
     */
    public void lock(int version, long timeToLiveMillis, Caller caller)
        throws LockException;

    /**
     * Takes no Caller, unlike unlock(Caller), so no lock owner is passed in.
     */
    public void unlock();

    public LockInfo getLockInfo();

    /**
     * The version-less and version-specific forms come in pairs. The assert forms signal through
     * LockException where isLocked returns a boolean.
     */
    public boolean isLocked(Caller caller);

    public void assertLocked(Caller caller) throws LockException;

    public boolean isLocked(int version, Caller caller);

    public void assertLocked(int version, Caller caller) throws LockException;

    /**
     * Converts a symbolic version on the given branch into a real version number. getContentId
     * never returns a symbolic version.
     */
    public int translateSymbolicVersion(int symbolicVersion, int branch);

    /**
     * Returns the external id of this content.
     */
    public ExternalContentId getExternalId(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Sets the external id of this content.
     */
    public void setExternalId(String externalId, Caller caller)
        throws LockException,
        PermissionDeniedException,
        InvalidSessionKeyException;

    /**
     * Returns the securityparentid of this content.
     */
    public ContentId getSecurityParentId();

    /**
     * Sets the securityparentid of this content.
     */
    public void setSecurityParentId(ContentId securityParentId, Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Creates and returns the aclId of this content. If the aclId already exists then this
     * id is returned.
     */
    public AclId createAcl(Caller caller)
        throws PermissionDeniedException,
        InvalidSessionKeyException,
        LockException;

    /**
     * Method that remove any acls for this content instance.
     */
    public void removeAcl(Caller caller)
        throws PermissionDeniedException,
        InvalidSessionKeyException,
        LockException;

    /**
     * Returns the aclId of this content. This method may return null if this content
     * does not have any acl.
     */
    public AclId getAclId();

    /**
     * Sets the aclId of this content. This method may throw an exception if the aclId
     * is already set.
     */
    public void setAclId(AclId aclId, Caller caller)
        throws LockException;

    /**
     * Returns the workflow destination for this content instance.
     */
    public VersionedContentId getWorkflowId();

    /**
     * Sets the workflow destination for this content instance. If workflowId is null the workflow
     * is cleared. This method has no effect if the workflow has already been set.
     */
    public void setWorkflowId(VersionedContentId workflowId, VersionedContentId fromId, Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Saves either a workflow approve or a workflow cancel operation. During this operation
     * the content can either be committed or be assigned a new push date.
     */
    public void saveWorkflowAction(boolean isApprovedNow, boolean recordWorkflowTransition, VersionedContentId contentId, Caller caller)
        throws FinderException,
               LockException,
               PermissionDeniedException,
               InvalidSessionKeyException;

    public WorkflowHandler getDefaultWorkflowHandler();

    public void setMaxVersions(int maxVersions);

    /**
     * Returns a raw List. It declares the same failures as commitNewContentVersion.
     */
    public List getOldVersionsToRemove(Caller caller)
        throws FinderException, LockException, PermissionDeniedException, InvalidSessionKeyException;

    public void postEvent(Event event)
        throws EventException;

    public void bindToTx();

    public void lockToTx();


    /**
     * Declares LockException like the other methods that change this content.
     */
    public void setComponent(String groupId, String name, String value, Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException;

    // Methods below are redeclared from ContentLocal.
    public VersionedContentId getContentId();

    /**
     * A redeclared method may narrow the throws clause it inherits from ContentLocal but never
     * widen it; keep these signatures in step with ContentLocal.
     */
    public void lock(long timeout, Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException;

    /**
     * unlock() with no arguments, declared above, is a separate overload that declares no
     * exception.
     */
    public void unlock(Caller caller)
        throws LockException;

    public void forcedUnlock(Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException;

    /**
     * As in ContentLocal, the read methods declare no LockException.
     */
    public String[] getComponentGroupNames(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    public String[] getComponentNames(String groupId, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException;

    public String getComponent(String groupId, String componentName, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException;

    public Map getAllComponentGroups(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    public ContentId getContentReference(String groupId,
                                         String contentReferenceName,
                                         Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    public Map getAllContentReferenceGroups(Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException;

    /**
     * FileNotFoundException is an IOException, so catch it before IOException.
     */
    public ContentFileInfo getFileInfo(String path, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;

    public ContentFileInfo[] listFiles(String path, boolean recursive, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;

    public void createDirectory(String path, boolean recursive, Caller caller)
        throws LockException,
               IOException,
               PermissionDeniedException,
               InvalidSessionKeyException,
               FileNotFoundException;

    public void importFile(String path, byte[] data, String mimeType, Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;

    public byte[] exportFile(String path, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;

    public void deleteFile(String path, Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;

    /**
     * Returns a raw Collection, the same as ContentLocal.save.
     */
    public Collection save(ContentTransferCommand command, Caller caller)
        throws LockException,
        PermissionDeniedException,
        InvalidSessionKeyException,
        IOException;
}
