/*
 * Exposes one version of a content item as an entity EJB: locking and committing that version,
 * reading its component and content-reference groups, and managing its file tree. Lock and version
 * state live in the inherited metaData object, while components, references and files are reached
 * through other inherited members. Write methods first call assertLocked, then open a Files handle
 * with updatingFiles and close it in a finally block; reads use getFiles instead. Each file's MIME
 * type is kept as a component in the group dorvavia.Content.FileMimeTypes, keyed by the file's
 * path, so file writes and deletes update that group alongside the files. save applies a
 * ContentTransferCommand by setting metadata, replacing component and reference groups, and
 * diffing the file tree to delete and create paths.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.cm.file.Files;
import com.dorvavia.ejb.cm.file.FilesBase;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;

public class ContentBean extends ContentData
{
    /**
     * Fully qualified class name, used both as the logger name and as the source class in every
     * entering and exiting trace record.
     */
    private static final String CLASS = ContentBean.class.getName();
    
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * @see ContentData#ContentData()
     */
    public ContentBean()
    {
        super();
        logger.entering(CLASS, "ContentBean");
        logger.exiting(CLASS, "ContentBean");
    }

    /**
     * @see ContentData#ejbCreate(VersionedContentId, Caller)
     */
    public VersionedContentId ejbCreate(
        VersionedContentId contentId,
        Caller caller)
        throws CreateException
    {
        return super.ejbCreate(contentId, caller);
    }
    
    /**
     * @see ContentData#ejbCreate(VersionedContentId, VersionedContentId, Caller)
     */
    public VersionedContentId ejbCreate(
        VersionedContentId newContentId,
        VersionedContentId oldContentId,
        Caller caller)
        throws CreateException
    {
        return super.ejbCreate(newContentId, oldContentId, caller);
    }

    /**
     * @see ContentData#ejbFindByPrimaryKey(VersionedContentId)
     */
    public VersionedContentId ejbFindByPrimaryKey(VersionedContentId pk)
        throws FinderException
    {
        return super.ejbFindByPrimaryKey(pk);
    }

    /**
     * @see ContentData#ejbLoad()
     */
    public void ejbLoad()
    {
        logger.entering(CLASS, "ejbLoad");
            try
        {
            // The primary key from the entity context is passed to initializeNonMetaDataBean
            // before super.ejbLoad runs, so that setup is done for the key being loaded first; the
            // exiting record sits in finally so it is written even when loading throws.
            initializeNonMetaDataBean(
                (VersionedContentId)ctx.getPrimaryKey());
            super.ejbLoad();
        }
        finally
        {
            logger.exiting(CLASS, "ejbLoad");
        }
    }
 
    public VersionedContentId getContentId()
    {
        logger.entering(CLASS, "getContentId");
        try
        {
            return contentId;
        }
        finally
        {
            logger.exiting(CLASS, "getContentId");
        }
    }

    
    /* Interface method implementation.
     * 
     * @see ContentData#lock()
     * 
     * @ejb:interface-method
     */
	public void lock(long expireTimeoutMillis, Caller caller)
        throws
            LockException,
            PermissionDeniedException,
            InvalidSessionKeyException
    {
        // The argument array and the boxed Long are built only when FINER tracing is enabled, so
        // nothing is allocated when tracing is off.
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(
                CLASS,
                "lock",
                new Object[] {new Long(expireTimeoutMillis), caller});
        }
        
        try
        {
			int version = contentId.getVersion();
            // A version of -1 skips the version checks and goes straight to the metadata lock; any
            // other version must have a VersionInfo and, for versioned content, must not be
            // committed yet.
            if (version != -1)
            {
                VersionInfo info = metaData.getVersionInfo(version);
				if (info == null)
				{
					// NoSuchEntityException is an unchecked EJB exception, so it escapes even
					// though it is not in the throws clause.
					throw new NoSuchEntityException(
						"VersionInfo missing for " + contentId);
				}
                // A getCommitted() value of -1 marks a version that is not yet committed; a
                // committed version may still be locked when metaData reports the content as
                // unversioned.
                if (info.getCommitted() != -1 && !metaData.isUnversioned())
                {
                    throw new LockException(
                        "Can't lock committed version " + contentId);
                }
            }
            // Acquiring the lock, its expiry and its ownership are all left to metaData; the
            // version is passed along so the lock is tied to it.
            this.metaData.lock(version, expireTimeoutMillis, caller);
        }
        finally 
        {
            // Runs on every exit, including the LockException and NoSuchEntityException paths.
            logger.exiting(CLASS, "lock");
        }
    }

    /* Interface method implementation.
     * @ejb:interface-method
     */
    public void unlock(Caller caller)
        throws LockException
    {
        logger.entering(CLASS, "unlock", caller);
        try
        {
            try
            {
                // Checks the lock against the caller without a version, unlike assertLocked below,
                // which passes the version this bean was loaded for.
                this.metaData.assertLocked(caller);
            }
            catch (NotLockedException e)
            {
                /* if we have a lock, and it isn't ours,
                 * throw the NotLockedException too.
                 */
                if (e.getLockInfo() != null)
                {
                    throw e;
                }
                else
                {
                    // No lock exists at all, so unlocking is a silent no-op and repeated unlock
                    // calls do not fail.
                    return;
                }
            }
            // Reached only when the assert passed, that is when the caller holds the lock.
            this.metaData.unlock();
        }
        finally
        {
            logger.exiting(CLASS, "unlock");
        }
    }
    
    /**
     * @ejb:interface-method
     */
	public void forcedUnlock(Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException
	{
        logger.entering(CLASS, "forcedUnlock", caller);
        try
        {
            // Releases whatever lock exists without checking who holds it; when getLockInfo
            // returns null nothing is changed.
            LockInfo lockInfo = metaData.getLockInfo();
            if (lockInfo != null)
            {
                this.metaData.unlock();
            }
        }
        finally
        {
            logger.exiting(CLASS, "forcedUnlock");
        }
	}

    /* Interface method implementation.
     *  @ejb:interface-method
     */
    public void commit(Caller caller)
        throws LockException, PermissionDeniedException, InvalidSessionKeyException
    {
        logger.entering(CLASS, "commit", caller);
        try
        {
            // Commits the version this bean was loaded for; the FinderException this can raise is
            // not in the method signature, so it is wrapped in an unchecked EJBException.
            metaData.commitNewContentVersion(
                contentId.getVersion(),
                caller);
        }
        catch (FinderException e)
        {
            throw new EJBException(e);
        }
        finally {
            logger.exiting(CLASS, "commit");
        }
    }

    /* Interface method implementation.
     * @ejb:interface-method
     */
	public String[] getComponentGroupNames(Caller caller)
		throws PermissionDeniedException, InvalidSessionKeyException
	{
        logger.entering(CLASS, "getComponentGroupNames", caller);
        // result stays null when the lookup fails, so the exiting trace records null in that case.
        String[] result = null;
		
        try
        {
            Set names = this.components.getGroupNames();
            // The set is copied into a new array of exactly its size, so callers get a snapshot
            // rather than the live set.
            result = (String[])names.toArray(new String[names.size()]);
        }
		catch (SQLException e)
		{
			// The shared handler turns the SQLException into an unchecked EJB exception and logs a
			// warning; the throw keeps the compiler from expecting a return.
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(
				e);
		}
        finally
        {
            logger.exiting(CLASS, "getComponentGroupNames", result);
        }
        return result;
	}

    /* Interface method implementation.
     * @ejb:interface-method
     */
    public String[] getComponentNames(String groupName, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getComponentNames", new Object[] {groupName, caller});
        }
        String[] result = null;
 		
        try
        {
            // The group name is normalised by GroupNameDataDiff.GroupNameKey before the lookup, so
            // the store is queried with that cleaned key form rather than the raw argument.
            groupName = GroupNameDataDiff.GroupNameKey.cleanUpKeyString(groupName);
            Set names  = this.components.getComponentNames(groupName);
            // An unknown group yields null from the store; it is mapped to an empty array so
            // callers never receive null.
            if (names == null)
            {
                result = new String[0];
            }
            else
            {
                result = (String[])names.toArray(new String[names.size()]);
            }
        }
		catch (SQLException e)
		{
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(
				e);
		}
        finally
        {
            logger.exiting(CLASS, "getComponentNames", result);
        }
        return result;
    }

	/* Do not reuse this method in pluggable beans.
     * 
     * @ejb:interface-method
     */
	public String getComponent(String groupName, String name, Caller caller)
		throws PermissionDeniedException, InvalidSessionKeyException
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS, "getComponent", new Object[] {groupName, name, caller});
		}
		String result = null;
		try
		{
			// Delegates to the inherited two-argument lookup; caller is used only in the trace
			// records.
			result = getComponent(groupName, name);
		}
		finally
		{
			logger.exiting(CLASS, "getComponent", result);
		}
		return result;
	}

    protected boolean componentIsTrue(String groupName, String name)
    {
        // Case-insensitive match, so "TRUE" counts as true; a missing component (null) or any
        // other text gives false, since equalsIgnoreCase(null) returns false.
        return "true".equalsIgnoreCase(getComponent(groupName, name));
    }
 
	/**
	 * @ejb:interface-method
	 */
	protected Map getComponentGroup(String groupName, Caller caller)
		throws PermissionDeniedException, InvalidSessionKeyException
	{
		if (logger.isLoggable(Level.FINER))
		{
            logger.entering(CLASS, "getComponentGroup", new Object[] {groupName, caller});
		}
       
		try
		{
			// Delegates to the inherited lookup; caller only appears in the trace.
			return getComponentGroup(groupName);
		}
        finally
        {
            logger.exiting(CLASS, "getComponentGroup");
        }
	}

    /* Interface method implementation.
     * @ejb:interface-method
     */
    public Map getAllComponentGroups(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        logger.entering(CLASS, "getAllComponentGroups", caller);
        Map groups = null;
        try
        {
            // The map is allocated inside try so the exiting trace can show whatever was filled
            // in, even if a later lookup fails.
            groups = new HashMap();
            
            String[] names = getComponentGroupNames(caller);
            for (int i = 0; i < names.length; i++)
            {
                String name = names[i];
                // Each group is copied into a fresh HashMap, so adding or removing entries in a
                // returned map does not change the bean's own groups.
                groups.put(name, new HashMap(getComponentGroup(name)));
            }
                
            return groups;
        }
        finally
        {
            logger.exiting(CLASS, "getAllComponentGroups", groups);
        }
    }
	
    /* Interface method implementation.
     * @ejb:interface-method
     */
	protected String[] getContentReferenceGroupNames(Caller caller)
		throws PermissionDeniedException, InvalidSessionKeyException
	{
		logger.entering(CLASS, "getContentReferenceGroupNames", caller);
		String[] result = null;
		
		try
		{
			// Same pattern as getComponentGroupNames, reading reference group names instead of
			// component group names.
			Set names = this.contentRefs.getRefGroupNames();
			result = (String[])names.toArray(new String[names.size()]);
			return result;
		}
		catch (SQLException e)
		{
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(
				e);
		}
		finally
		{
            logger.exiting(CLASS, "getContentReferenceGroupNames", result);
		}
	}

    /* Interface method implementation.
     * @ejb:interface-method
     */
	public ContentId getContentReference(
		String groupName,
		String name,
        Caller caller)
		throws PermissionDeniedException, InvalidSessionKeyException
	{
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(
                CLASS,
                "getContentReference",
                new Object[] {groupName, name, caller});
        }
        ContentId result = null;
        try
        {
            // Delegates to the inherited lookup; caller only appears in the trace.
            result = getContentReference(groupName, name);
            return result;
        }
        finally
        {
            logger.exiting(CLASS, "getContentReference", result);
        }
	}
    
    /* Interface method implementation.
     * @ejb:interface-method
     */
    public Map getAllContentReferenceGroups(Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException
    {
        logger.entering(CLASS, "getAllContentReferenceGroups", caller);
        Map groups = null;
        try
        {
            groups = new HashMap();
            
            String[] names = getContentReferenceGroupNames(caller);
            for (int i = 0; i < names.length; i++)
            {
                String name = names[i];
                // Each reference group is copied into a fresh HashMap, as for components, so the
                // returned maps are detached from the bean's own groups.
                groups.put(name, new HashMap(getContentReferenceGroup(name)));
            }
                
            return groups;
        }
        finally
        {
            logger.exiting(CLASS, "getAllContentReferenceGroups", groups);
        }
    }

    /* Interface method implementation.
     * @ejb:interface-method
     */
	public ContentFileInfo getFileInfo(String path, Caller caller)
		throws
			PermissionDeniedException,
			InvalidSessionKeyException,
			IOException, FileNotFoundException
	{
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getFileInfo", new Object[] {path, caller});
        }
        try
        {
            // Read paths open the store with getFiles; the inner finally closes it whether or not
            // the lookup succeeds.
            Files files = getFiles();
        
            try
            {
                
                ContentFileInfo info = files.getFileInfo(path);
                // Directories carry no MIME type and are returned unchanged.
                if (info.isDirectory())
                {
                    return info;
                }
            
                // The MIME key is info.getPath() rather than the argument, so the path as reported
                // by the file store is used for the lookup.
                String mimeType = getComponent(
                    "dorvavia.Content.FileMimeTypes",
                    info.getPath());
                return new ContentFileInfo(info, mimeType);
            }
            finally
            {
                // Closing in finally releases the handle even when getFileInfo throws, for example
                // FileNotFoundException.
                files.close();
            }
        }
        finally
        {
            logger.exiting(CLASS, "getFileInfo");
        }
	}
    
    /**
     * Interface method implementation.
     * @ejb:interface-method
     */
    public ContentFileInfo[] listFiles(
        String relDir,
        boolean rec,
        Caller caller)
        throws
            PermissionDeniedException,
            InvalidSessionKeyException,
            IOException, FileNotFoundException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "listFiles", new Object[] {relDir, Boolean.valueOf(rec), caller});
        }
        
        try
        {
            Files files = getFiles();
        
            try
            {
                ContentFileInfo[] infos = files.listFiles(relDir, rec);
                for (int i = 0; i < infos.length; i++)
                {
                    ContentFileInfo info = infos[i];
                    // Only file entries are rebuilt, in place in the same array, as copies
                    // carrying their MIME type; for a listing of [dir, a.txt] only index 1 is
                    // replaced.
                    if (!info.isDirectory())
                    {
                        String mimeType = getComponent(
                            "dorvavia.Content.FileMimeTypes",
                            info.getPath());
                        infos[i] = new ContentFileInfo(info, mimeType);
                    }
                }
                
                return infos;
            }
            finally
            {
                files.close();
            }
        }
        finally
        {
            logger.exiting(CLASS, "listFiles");
        }
    }

    /**
     * @ejb:interface-method
     */
	public void createDirectory(String relPath,
                                boolean createParents,
								Caller caller)
		throws
			LockException,
			IOException,
			PermissionDeniedException,
			InvalidSessionKeyException, FileNotFoundException
	{
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "createDirectory", new Object[] {relPath, Boolean.valueOf(createParents), caller});
        }

		try
		{
			// The lock check comes before the store is opened, so a caller without the lock fails
			// with LockException and no Files handle is created.
			assertLocked(caller);
            
			// All four write paths here (createDirectory, deleteDirectory, importFile, deleteFile)
			// open the store with updatingFiles rather than getFiles.
			Files files = updatingFiles();
            
			try
			{
				files.createDirectory(relPath, createParents);
			}
			finally
			{
				files.close();
			}
		}
		catch (RemoteException e)
		{
			// RemoteException is not declared by this method, so it is wrapped in an unchecked
			// EJBException.
			throw new EJBException(e);
		}
        finally
        {
            logger.exiting(CLASS, "createDirectory");
        }
	}
	
    /**
     * @ejb.interface-method 
     */
	protected void deleteDirectory(String relPath,
                                   boolean recursive,
								   Caller caller)
        throws
        LockException,
        IOException,
            PermissionDeniedException,
        InvalidSessionKeyException, FileNotFoundException
	{
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "deleteDirectory", new Object[] {relPath, Boolean.valueOf(recursive), caller});
        }

		try
		{
			assertLocked(caller);
            
			Files files = updatingFiles();
            
			try
			{
				// For a recursive delete the MIME entry of every file below relPath is set to null
				// before the tree is removed; a non-recursive delete touches no MIME entries.
				if (recursive)
				{
					ContentFileInfo[] infos = files.listFiles(relPath, true);
					for (int i = 0; i < infos.length; i++)
					{
						ContentFileInfo info = infos[i];
						if (!info.isDirectory())
						{
							setComponent(
								"dorvavia.Content.FileMimeTypes",
								info.getPath(),
								null);
						}
					}
				}
                
				// Runs after the MIME entries are cleared and inside the same try, so the handle
				// is closed even if the delete fails.
				files.deleteDirectory(relPath, recursive);
			}
			finally
			{
				files.close();
			}
		}
		catch (SQLException e)
		{
			throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(
				e);
		}
		catch (RemoteException e)
		{
			throw new EJBException(e);
		}
        finally
        {
            logger.exiting(CLASS, "deleteDirectory");
        }
	}

    /**
     * @ejb:interface-method
     */
	public void importFile(
        String relPath,
        byte[] data,
        String mimeType,
        Caller caller)
		throws
			LockException,
			PermissionDeniedException,
			InvalidSessionKeyException,
			IOException, FileNotFoundException
	{
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "importFile", new Object[] {relPath, caller});
        }
            
        try
        {
            assertLocked(caller);
            
            Files files = updatingFiles();
            
            try
            {   
                // The result of checkPath replaces relPath, so the MIME key and the stored file
                // use the same checked path string.
                relPath = FilesBase.checkPath(relPath);
                // The MIME type is recorded before the data is written, so if importFile then
                // fails the component has already been set in this bean.
                setComponent(
                    "dorvavia.Content.FileMimeTypes",
                    relPath,
                    mimeType);
                
                files.importFile(relPath, data);
            }
            finally
            {
                files.close();
            }
        }
        catch (SQLException e)
        {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(
                e);
        }
        catch (RemoteException e)
        {
            throw new EJBException(e);
        }
        finally
        {
            logger.exiting(CLASS, "importFile");
        }
	}
	
    /**
     * @ejb:interface-method
     */
	public byte[] exportFile(String path, Caller caller)
		throws
			PermissionDeniedException,
			InvalidSessionKeyException,
			IOException, FileNotFoundException
	{
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "exportFile", new Object[] {path, caller});
        }
        
        try
        {
            Files files = getFiles();
            
            try
            {   
                // The bytes are returned from inside try, so the finally close runs before the
                // caller receives them.
                return files.exportFile(path);
            }
            finally
            {
                files.close();
            }
        }
        finally
        {
            logger.exiting(CLASS, "exportFile");
        }
	}

    /**
     * @ejb:interface-method
     */
	public void deleteFile(
        String relPath,
        Caller caller)
		throws
			LockException,
			PermissionDeniedException,
			InvalidSessionKeyException,
			IOException, 
            FileNotFoundException
	{
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "deleteFile", new Object[] {relPath, caller});
        }
        
        try
        {
            assertLocked(caller);
            
            Files files = updatingFiles();
            
            try
            {
                // As in importFile, the checked path is used both as the MIME key and for the
                // delete.
                relPath = com.dorvavia.ejb.cm.file.FilesBase.checkPath(
                    relPath);
                // The path's MIME entry is set to null before the file itself is removed.
                setComponent(
                    "dorvavia.Content.FileMimeTypes",
                    relPath,
                    null);
                files.deleteFile(relPath);
            }
            finally
            {
                files.close();
            }
        }
        catch (SQLException e)
        {
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(
                e);
        }
        catch (RemoteException e)
        {
            throw new EJBException(e);
        }
        finally
        {
            logger.exiting(CLASS, "deleteFile");
        }
	}

	/**
	 * Using this method in subclasses can open up for serious security hazards.
	 * Remember to double check everything.
	 */
	protected void assertLocked(Caller caller)
		throws LockException
	{
        // bypassLockAssert, held by the superclass, switches the check off entirely; otherwise
        // metaData must confirm that caller holds the lock for the version this bean was loaded
        // with.
        if (!bypassLockAssert)
        {
            this.metaData.assertLocked(contentId.getVersion(), caller);
        }
	}
    	
    /**
     * @ejb:interface-method
     */
    public Collection save(ContentTransferCommand cmd, Caller caller)
        throws LockException, PermissionDeniedException,
            InvalidSessionKeyException, IOException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "save", new Object[] {cmd, caller});
        }
        
        try
        {
            // set security parent, acl and external id
            if (cmd.isSecurityIdSet())
            {
                // getCMContentId converts the command's security id into the ContentId type that
                // metaData expects.
                ContentId securityParentId = getCMContentId(
                    cmd.getSecurityId());
                metaData.setSecurityParentId(securityParentId, caller);
            }
            if (cmd.isAclIdSet())
            {
                com.dorvavia.service.cm.api.ContentId acl =
                    cmd.getAclId();
                // The AclId is built from the minor part of the service-level id; a null id
                // becomes a null AclId.
                AclId aclId = acl != null ? new AclId(acl.getMinor()) : null;
                metaData.setAclId(
                    aclId,
                    caller);
            }
            if (cmd.isExternalIdSet())
            {
                String extId = cmd.getExternalId();
                metaData.setExternalId(extId, caller);
            }
            
            // save components
            StdContentData data = (StdContentData) cmd.getContentData();
            
            // Without content data only the metadata above is saved and an empty list is returned;
            // the cast above fails with ClassCastException for any other content data type.
            if (data != null)
            {   
                // first remove all groups that are removed in new data
                String [] oldGroupNames = getComponentGroupNames(caller);
                String [] grpNames = data.getComponentGroupNames();
                String [] removedGrpNames = DiffUtil.getRemoved(
                    oldGroupNames, 
                    grpNames);
                // updatingComponents is called only when at least one group is to be cleared, and
                // always before the first clearGroup call.
                if(removedGrpNames.length>0){
                    updatingComponents();
                }
                
                for (int i = 0; i < removedGrpNames.length; i++)
                {
                    components.clearGroup(removedGrpNames[i]);
                }
                
                // Every group in the new data is then written whole with setComponentGroup,
                // whether or not its contents changed.
                for (int i = 0; i < grpNames.length; i++)
                {
                    String grpName = grpNames[i];
                    Map newGroup = data.getReadOnlyComponentGroup(grpName);
                    
                    setComponentGroup(grpName, newGroup);
                }
                
                // remove and set content reference groups in sync with components
                oldGroupNames = this.getContentReferenceGroupNames(caller);
                // Reference groups follow the same steps as components: clear groups missing from
                // the new data, calling updatingContentRefs only if there are any, then set every
                // new reference group.
                grpNames = data.getContentReferenceGroupNames();
                removedGrpNames = DiffUtil.getRemoved(oldGroupNames, grpNames);
                if (removedGrpNames.length > 0)
                {
                    updatingContentRefs();
                } 
                for (int i = 0; i < removedGrpNames.length; i++)
                {
                    contentRefs.clearRefGroup(removedGrpNames[i]);
                }
                for (int i = 0; i < grpNames.length; i++)
                {
                    String grpName = grpNames[i];
                    Map newGroup = data.getReadOnlyReferenceGroup(grpName);
                    setContentReferenceGroup(grpName, newGroup);
                }

                // save files
                Map directories = data.getReadOnlyFileGroup("dorvavia.v9directories");
                        
                // The new directory and file sets come from two file groups of the content data
                // and are diffed by path against the current tree below.
                Map files = data.getReadOnlyFileGroup("dorvavia.v9files");
                
                // The whole current tree is listed recursively from the root and split by type
                // into path-keyed maps; because this goes through listFiles, file entries already
                // carry MIME types.
                ContentFileInfo[] fileInfos = listFiles("", true, caller);   
                Map currentDirs = new HashMap();
                Map currentFiles = new HashMap();
                if(fileInfos!=null) {
                    for (int i = 0; i < fileInfos.length; i++)
                    {
                        ContentFileInfo file = fileInfos[i];
                        if (file.isDirectory())
                        {
                            currentDirs.put(file.getPath(), file);
                        }
                        else
                        {
                            currentFiles.put(file.getPath(), file);
                        }
                    }
                }

                // DiffUtil.diff compares the current files against the new ones; its removed map
                // drives the deletions below and its updated map becomes the return value.
                DiffUtil.Diff fileDiff = DiffUtil.diff(
                        currentFiles,
                        files,
                        false);
                if (fileDiff.hasDiff())
                {
                    for (Iterator i = fileDiff.removed.entrySet().iterator(); i.hasNext(); )
                    {
                        Map.Entry e = (Map.Entry)i.next();
                        // Each removed file goes through deleteFile, which checks the lock again,
                        // normalises the path and clears its MIME entry.
                        deleteFile((String)e.getKey(), caller);
                    }
                }
                
                DiffUtil.Diff dirDiff = DiffUtil.diff(
                        currentDirs,
                        directories,
                        false);
                
                if (dirDiff.hasDiff())
                {
                    // Removed directories are deleted deepest first with non-recursive deletes, so
                    // a child goes before its parent: for a, a/b and a/b/c the order is a/b/c,
                    // then a/b, then a.
                    SortedMap reverse = new TreeMap(
                        new PathComparator(true));
                    reverse.putAll(dirDiff.removed);
                    for (Iterator i = reverse.entrySet().iterator(); i.hasNext(); )
                    {
                        Map.Entry e = (Map.Entry)i.next();
                        deleteDirectory((String)e.getKey(), false, caller);
                    }
                    
                    // Updated directories are created shallowest first with createParents set, so
                    // a is created before a/b.
                    SortedMap top = new TreeMap(
                        new PathComparator());
                    top.putAll(dirDiff.updated);
                    for (Iterator i = top.entrySet().iterator(); i.hasNext(); )
                    {
                        Map.Entry e = (Map.Entry)i.next();
                        createDirectory((String)e.getKey(), true, caller);
                    }
                }

                // Only the file entries the diff reports as updated are returned; their contents
                // are not written by this method.
                return fileDiff.updated.values();
            }
            else
            {
                // Collections.EMPTY_LIST is a shared immutable list, so callers cannot add to it.
                return Collections.EMPTY_LIST;
            }
        }
        catch (SQLException e)
        {
            // SQLExceptions from the group and MIME updates are converted and logged by the shared
            // handler.
            throw SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(
                e);
        }
        finally 
        {
            logger.exiting(CLASS, "save");
        }
    }
    

    /**
     * Orders slash-separated path strings by depth, counted as segments after a split on '/',
     * shallowest first, or deepest first when reverse is set; equal depths fall back to string
     * comparison.
     */
    static class PathComparator implements Comparator
    {
        /**
         * false for the no-argument constructor, giving the shallowest-first order.
         */
        boolean reverse = false;
        
        public PathComparator()
        {
            super();
        }
        
        public PathComparator(boolean reverse)
        {
            this.reverse = reverse;
        }
        public int compare(Object v1, Object v2)
        {

            // Non-String keys are rejected with ClassCastException, which the Comparator contract
            // allows for incomparable arguments.
            if (!(v1 instanceof String) || !(v2 instanceof String)) {
                throw new ClassCastException("Can not compare " + v1 + " with " + v2 + " need to be Strings");
            }
            String s1 = (String)v1;
            String s2 = (String)v2;
            // split drops trailing empty strings, so "a/b/" counts two segments like "a/b", while
            // a leading slash adds an empty first segment, making "/a" two segments.
            String [] p1 = s1.split("\\/");
            String [] p2 = s2.split("\\/");
            
            // Equal depths are broken by compareTo so distinct paths never compare as 0, since a
            // TreeMap would treat them as one key and keep only one; the forward order sorts equal
            // depths in descending string order, the reverse order in ascending.
            if (p1.length - p2.length == 0) {
                return reverse ? 0 + s1.compareTo(s2) : 0 - s1.compareTo(s2);
            }
            else {
                // Trace: "a" (1 segment) against "a/b/c" (3 segments) gives 1-3=-2 forward, so "a"
                // comes first, and 3-1=2 in reverse, so "a/b/c" comes first.
                return reverse ? p2.length - p1.length : p1.length - p2.length;
            }
        }
        
    }
	
}
