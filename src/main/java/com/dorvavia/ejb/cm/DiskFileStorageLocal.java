/*
 * Local interface of a content entity that, beyond ContentLocal, exposes its versioned id,
 * caller-checked locking and commit, read access to named component groups and content references,
 * and a path-addressed file tree with listing, import, export, directory creation and deletion.
 * Every method except getContentId takes the Caller it acts for. The methods that change files or
 * lock state declare LockException, while the read-only ones do not.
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

public interface DiskFileStorageLocal extends ContentLocal
{
    public VersionedContentId getContentId();
    
    /**
     * EJBFileService pairs lock(0, caller) with unlock(caller) around each write to a content's
     * file tree.
     */
    public void lock(long timeout, Caller userCaller) 
        throws LockException, PermissionDeniedException, InvalidSessionKeyException;

    public void unlock(Caller userCaller) throws LockException;

    /**
     * Unlike unlock, this variant also declares PermissionDeniedException and
     * InvalidSessionKeyException, so callers must handle a rejected caller as well as a lock
     * failure.
     */
    public void forcedUnlock(Caller caller) 
        throws LockException, PermissionDeniedException, InvalidSessionKeyException;
    
    public void commit(Caller userCaller) 
        throws LockException, PermissionDeniedException, InvalidSessionKeyException;
    
    public String[] getComponentGroupNames(Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException;
    
    public String[] getComponentNames(String groupName, Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException;
    
    public String getComponent(String groupName, String name, Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException;
    
    /**
     * Returns a raw Map whose key and value types this signature does not fix, so callers must
     * cast what they read.
     */
    public Map getAllComponentGroups(Caller userCaller)
        throws PermissionDeniedException, InvalidSessionKeyException;
    
    public ContentId getContentReference(String groupName, String name,
                                            Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException;
    
    public Map getAllContentReferenceGroups(Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException;
    
    /**
     * FileNotFoundException is a subclass of IOException, so a caller that must tell a missing
     * path from other I/O errors has to catch it first, as EJBFileService does.
     */
    public ContentFileInfo getFileInfo(String path, Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException, IOException, FileNotFoundException;
    
    public ContentFileInfo[] listFiles(String path, boolean all, Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException, IOException, FileNotFoundException;

    /**
     * EJBFileService passes true for parents when an uploaded file's directory cannot be read
     * beforehand.
     */
    public void createDirectory(String path, boolean parents, Caller userCaller) 
	throws LockException, IOException, PermissionDeniedException, InvalidSessionKeyException, FileNotFoundException;

    public void importFile(String path, byte[] bytes, String mimeType, Caller userCaller) 
        throws LockException, PermissionDeniedException, InvalidSessionKeyException, IOException, FileNotFoundException;
    
    public byte[] exportFile(String path, Caller userCaller) 
        throws PermissionDeniedException, InvalidSessionKeyException, IOException, FileNotFoundException;

    public void deleteFile(String path, Caller userCaller) 
        throws LockException, PermissionDeniedException, InvalidSessionKeyException, IOException, FileNotFoundException;
    
    public Collection save(ContentTransferCommand cmd, Caller userCaller) 
        throws LockException, PermissionDeniedException, InvalidSessionKeyException, IOException;
}
