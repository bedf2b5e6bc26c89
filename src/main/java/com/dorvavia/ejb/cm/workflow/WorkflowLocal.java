/*
 * Local EJB view of one piece of workflow content, identified by a versioned content id and tied
 * to a workflow type id. It declares locking, commit, access to components and content references,
 * file operations inside the content, and a bulk save. Most methods take the acting Caller and
 * declare permission and session-key exceptions. The methods that change content (createDirectory,
 * importFile, deleteFile, save) also declare LockException, unlike the read methods.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.ContentLocal;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Local interface of workflow content.
 */
public interface WorkflowLocal extends ContentLocal
{
    /**
     * The id of the workflow type this content belongs to, with no version attached. It takes no
     * caller.
     */
    public ContentId getWorkflowTypeId();

    public VersionedContentId getContentId();

    /**
     * Declares permission and session exceptions as well as LockException, so acquiring a lock is
     * subject to the caller's rights.
     */
    public void lock(long timeout, Caller caller) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Declares only LockException, unlike forcedUnlock, which also declares permission and session
     * exceptions.
     */
    public void unlock(Caller caller) throws LockException;

    public void forcedUnlock(Caller caller) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Declares the same exceptions as lock.
     */
    public void commit(Caller caller) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException;

    public String[] getComponentGroupNames(Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    public String[] getComponentNames(String groupName, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    public String getComponent(String groupName, String componentName,
            Caller caller) throws PermissionDeniedException,
            InvalidSessionKeyException;

    /**
     * Returns a raw Map; its key and value types are not declared here.
     */
    public Map getAllComponentGroups(Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    public ContentId getContentReference(String groupName,
            String referenceName, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    public Map getAllContentReferenceGroups(Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Reading and listing files declare IOException and FileNotFoundException but not
     * LockException.
     */
    public ContentFileInfo getFileInfo(String path, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException,
            IOException, FileNotFoundException;

    public ContentFileInfo[] listFiles(String path, boolean recursive,
            Caller caller) throws PermissionDeniedException,
            InvalidSessionKeyException, IOException, FileNotFoundException;

    public void createDirectory(String path, boolean createParents,
            Caller caller) throws LockException, IOException,
            PermissionDeniedException, InvalidSessionKeyException,
            FileNotFoundException;

    /**
     * The whole file content is passed as one byte array together with its content type string.
     */
    public void importFile(String path, byte[] data, String contentType,
            Caller caller) throws LockException, PermissionDeniedException,
            InvalidSessionKeyException, IOException, FileNotFoundException;

    public byte[] exportFile(String path, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException,
            IOException, FileNotFoundException;

    public void deleteFile(String path, Caller caller) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException,
            IOException, FileNotFoundException;

    /**
     * Takes one root transfer command and returns a raw Collection; its element type is not
     * declared.
     */
    public Collection save(ContentTransferCommand rootCmd, Caller caller)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException, IOException;
}
