/*
 * Local EJB view of one versioned content entry. It covers lock handling and commit, reads of
 * component groups and content references, a path-based file tree, and saving a transfer command.
 * Every method except getContentId takes a Caller, and most declare PermissionDeniedException and
 * InvalidSessionKeyException. Methods that change the entry (lock, commit, createDirectory,
 * importFile, deleteFile, save) also declare LockException. The map and collection results are raw
 * types, so their element types are not stated here.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBLocalObject;

/**
 * This is the EJB interface for content functions shared with
 * ContentMetaDataLocal.
 */
public interface ContentLocal extends EJBLocalObject
{
    /**
     * Returns the actual content id of this entry. This method will never return
     * a representation of "latest version". The version is the real versionId.
     */
    public VersionedContentId getContentId();

    /**
     * The timeout is passed as a long, and LockException reports a lock that could not be taken.
     */
    public void lock(long timeout, Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException;

    /**
     * Declares only LockException, while forcedUnlock also declares permission and session
     * failures.
     */
    public void unlock(Caller caller)
        throws LockException;

    /**
     * Unlike unlock, this can be refused with PermissionDeniedException or
     * InvalidSessionKeyException.
     */
    public void forcedUnlock(Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException;

    /**
     * Sets this version as committed and releases the lock on this version.
     */
    public void commit(Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException;


    public String[] getComponentGroupNames(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Component names are listed within one group, selected by groupId.
     */
    public String[] getComponentNames(String groupId, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException;

    /**
     * A component is addressed by group id plus name, and its value comes back as a String.
     */
    public String getComponent(String groupId, String componentName, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException;


    public Map getAllComponentGroups(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;


    /**
     * A content reference is addressed by group id plus reference name and resolves to a
     * ContentId.
     */
    public ContentId getContentReference(String groupId,
                                         String contentReferenceName,
                                         Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    public Map getAllContentReferenceGroups(Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException;


    /**
     * FileNotFoundException is a subclass of IOException, so a single IOException handler catches
     * both.
     */
    public ContentFileInfo getFileInfo(String path, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;


    /**
     * With recursive true the listing includes entries below path, not only its direct children.
     */
    public ContentFileInfo[] listFiles(String path, boolean recursive, Caller caller)
        throws PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;


    /**
     * The recursive flag is passed along with the path; what it does is up to the implementation.
     */
    public void createDirectory(String path, boolean recursive, Caller caller)
        throws LockException,
               IOException,
               PermissionDeniedException,
               InvalidSessionKeyException,
               FileNotFoundException;


    /**
     * The whole file arrives as one byte array together with its MIME type.
     */
    public void importFile(String path, byte[] data, String mimeType, Caller caller)
        throws LockException,
               PermissionDeniedException,
               InvalidSessionKeyException,
               IOException,
               FileNotFoundException;


    /**
     * The whole file is returned in memory as one byte array.
     */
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
     * Returns a raw Collection, so its element type is not stated here.
     */
    public Collection save(ContentTransferCommand command, Caller caller)
        throws LockException,
        PermissionDeniedException,
        InvalidSessionKeyException,
        IOException;
}
