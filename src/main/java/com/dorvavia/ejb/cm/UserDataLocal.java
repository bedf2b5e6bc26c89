/*
 * Local view of a user-data entity: it has the content operations for locking, reading components
 * and content references, and file access, plus the user-specific refreshLdapAttributes. In
 * UserDataBean, save sends the "user" group through LDAP checks and then copies changed directory
 * attributes back, and commit requires an externalId first.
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

public interface UserDataLocal 
    extends ContentLocal
{
    /**
     * UserDataBean throws IllegalStateException if no externalId is set for the caller, before
     * anything is committed.
     */
    public void commit(Caller caller)
        throws LockException, PermissionDeniedException,
               InvalidSessionKeyException;

    /**
     * True only when LDAP is configured and the components are dirty after the DN lookup and
     * attribute check; false without an LDAP configuration.
     */
    public boolean refreshLdapAttributes();

    /**
     * When LDAP is configured, the incoming "user" group is checked against or written to LDAP
     * before the base save runs; for an LDAP user, attributes are re-read afterwards even if the
     * save fails.
     */
    public Collection save(ContentTransferCommand command, Caller callerReference)
        throws LockException, PermissionDeniedException,
               InvalidSessionKeyException, IOException;

    /**
     * The versioned id is the primary key that UserDataLocalHome.findByPrimaryKey takes.
     */
    public VersionedContentId getContentId();
    
    public void lock(long autoReleaseAfterMillis, Caller callerReference)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException;
    
    public void unlock(Caller callerReference) throws LockException;
    
    public void forcedUnlock(Caller callerReference) throws LockException,
            PermissionDeniedException, InvalidSessionKeyException;

    public String[] getComponentGroupNames(Caller callerReference)
            throws PermissionDeniedException, InvalidSessionKeyException;

    public String[] getComponentNames(String componentGroupName,
            Caller callerReference) throws PermissionDeniedException,
            InvalidSessionKeyException;
    
    public String getComponent(String componentGroupName, String componentName,
            Caller callerReference) throws PermissionDeniedException,
            InvalidSessionKeyException;
            
    public Map getAllComponentGroups(Caller callerReference)
            throws PermissionDeniedException, InvalidSessionKeyException;
    
    public ContentId getContentReference(String componentGroupName,
            String componentName, Caller callerReference)
            throws PermissionDeniedException, InvalidSessionKeyException;        
    
    public Map getAllContentReferenceGroups(Caller callerReference)
            throws PermissionDeniedException, InvalidSessionKeyException;
    
    public ContentFileInfo getFileInfo(String path, Caller callerReference)
            throws PermissionDeniedException, InvalidSessionKeyException,
            IOException, FileNotFoundException;

    public ContentFileInfo[] listFiles(String path, boolean includeDirectories,
            Caller callerReference) throws PermissionDeniedException,
            InvalidSessionKeyException, IOException, FileNotFoundException;
    
    public void createDirectory(String path, boolean createParents,
            Caller callerReference) throws LockException, IOException,
            PermissionDeniedException, InvalidSessionKeyException,
            FileNotFoundException;

    public void importFile(String pathName, byte[] data, 
            String fileSetPath, Caller callerReference)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException, IOException, FileNotFoundException;
    
    public byte[] exportFile(String pathName, Caller callerReference)
            throws PermissionDeniedException, InvalidSessionKeyException,
            IOException, FileNotFoundException;
    
    public void deleteFile(String pathName, Caller callerReference)
            throws LockException, PermissionDeniedException,
            InvalidSessionKeyException, IOException, FileNotFoundException;
}
