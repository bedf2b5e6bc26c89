/*
 * Serves file reads, uploads and removals addressed by URI by resolving each URI to a content
 * entity of the CMServiceBean and a path inside it. Each request parses the URI into a
 * ContentFileIdentifier, turns that into a VersionedContentId, fetches the metadata (bound to the
 * transaction for reads, locked to it for writes) and then the ContentLocal, and acts for the
 * caller derived from the CMSubject. Reads log misses at FINE and return null. Writes mark the
 * session rollback-only on each caught failure before rethrowing it as a CMS exception.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.standard.file.StdFileInfo;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

public class EJBFileService
{
    protected static final String CLASS = EJBFileService.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Supplies caller resolution, the id factory, the content service and the session context used
     * for rollback.
     */
    protected CMServiceBean service;

    public EJBFileService(CMServiceBean service) {
        this.service = service;
    }

    /**
     * A malformed string fails in getUri with CMSServerException before any lookup, unlike a
     * missing file, which yields null.
     */
    public FileInfo getFileInfo(String uriStr, CMSubject caller) 
        throws CMSServerException, CMSSecurityException 
    {
        URI uri = getUri(uriStr);
        return getFileInfo(uri, caller);
    }
        
    /**
     * info stays null on every not-found path, so callers get null rather than an exception for
     * unknown content or files.
     */
    public FileInfo getFileInfo(URI uri, CMSubject caller) 
        throws CMSServerException, CMSSecurityException 
    {
        FileInfo info = null;
        try {
            Caller userCaller = service.getCaller(caller);
            ContentFileIdentifier cfi = ServiceLegacyUtil.parseURI(service.idFactory, uri);
            VersionedContentId vid = getVersionedContentId(cfi);
            ContentLocal content = getContent(vid);
            String path = cfi.getPath();
            info = getFileInfo(content, path, uri.toString(), userCaller);

        } catch (MinorFinderException e) {
            if (logger.isLoggable(Level.FINE)) {
                 logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
        } catch (FinderException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
        } catch (IOException e) {
            throw new CMSServerException(50000,
                                         e.getMessage(), e);
        }
        return info;
    }

    /**
     * Returns the path's file info tagged with the given uri string; unlike the URI overloads it
     * lets every checked exception through, so uploadFile and removeFile can map them under their
     * own rollback handling.
     */
    public FileInfo getFileInfo(ContentLocal content, 
                                String path, 
                                String uri, 
                                Caller userCaller)
        throws PermissionDeniedException, InvalidSessionKeyException, 
               IOException, FileNotFoundException
    {
        ContentFileInfo oldInfo = content.getFileInfo(path, userCaller);
        return getFileInfo(uri, oldInfo);
    }

    public FileInfo[] getFileInfos(String[] urisStr, CMSubject caller) 
        throws CMSServerException, CMSSecurityException 
    {
        // A null array yields null rather than an empty array.
        if (urisStr == null)
            return null;

        // All strings are parsed before any lookup, so one malformed URI aborts the whole call
        // with CMSServerException and returns no partial results.
        URI[] uris = new URI[urisStr.length];
        for (int i = 0; i < urisStr.length; i++) {
            uris[i] = getUri(urisStr[i]);
        }
        
        FileInfo[] infos = new FileInfo[uris.length];
        // ContentIdArrayHandler sorts the URIs and puts the results back in the original order
        ContentIdArrayHandler handler = new ContentIdArrayHandler(uris, service.idFactory);
        URI[] sortedUris = handler.getSortedUris();
        for (int j = 0; j < sortedUris.length; j++) {
            // Each entry goes through the single-URI lookup, so a missing file stores a null
            // result instead of failing the batch.
            FileInfo info = getFileInfo(sortedUris[j], caller);
            handler.setResult(sortedUris[j], info);
        }
        return (FileInfo[])handler.getResult(infos);
    }

    /**
     * Resolves the URI the same way as getFileInfo(URI) but returns the file's bytes from
     * exportFile; data stays null when the file, content or entity is not found.
     */
    public byte[] getFile(String uriStr, CMSubject caller) 
        throws CMSServerException, CMSSecurityException 
    {
        URI uri = getUri(uriStr);
        byte[] data = null;
        try {
            Caller userCaller = service.getCaller(caller);
            ContentFileIdentifier cfi = ServiceLegacyUtil.parseURI(service.idFactory, uri);
            VersionedContentId vid = getVersionedContentId(cfi);
            ContentLocal content = getContent(vid);
            String path = cfi.getPath();
            data = content.exportFile(path, userCaller);
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
        } catch (MinorFinderException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
        } catch (FinderException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
        } catch (InvalidSessionKeyException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (IOException e) {
            throw new CMSServerException(50000,
                                         e.getMessage(), e);
        }
        return data;
    }
    
    /**
     * Locks the content, makes sure the parent directory exists, imports the bytes, unlocks, and
     * re-locks the metadata if it was locked at META_DATA_VERSION before the write.
     */
    public FileInfo uploadFile(String scheme, String host, String path, 
                               byte[] data, String mimeType, CMSubject caller) 
        throws CMSServerException, CMSSecurityException, CMSConflictException, IOException
    {
        // The multi-part URI constructor quotes illegal characters, so a path with spaces is
        // encoded, and a relative path given together with a scheme is rejected as
        // CMSServerException.
        URI uri = getUri(scheme, host, path);
        try {
            Caller userCaller = service.getCaller(caller);

            ContentFileIdentifier cfi = ServiceLegacyUtil.parseURI(service.idFactory, uri);
            VersionedContentId vid = getVersionedContentId(cfi);

            ContentMetaDataLocal metaData = getContentMetaData(vid);
            // Lock state is read before getWritableContent and lock run, so keepMetaDataLock
            // reflects the metadata as it was before this upload.
            LockInfo lockInfo = metaData.getLockInfo();
            boolean keepMetaDataLock = false;
            if (lockInfo != null) {
                // True only for an existing lock whose locked version is META_DATA_VERSION; no
                // lock, or a lock on any other version, leaves it false.
                keepMetaDataLock = (lockInfo.getLockedVersion() == VersionedContentId.META_DATA_VERSION);
            }

            ContentLocal content = getWritableContent(vid);
            content.lock(0, userCaller);
            
            // Path trims slashes, so "/docs/a/b.txt" gives filePath "docs/a/b.txt" and dir
            // "docs/a", while "b.txt" gives an empty, non-null dir.
            Path p = new Path(cfi.getPath());

            // import file
            String filePath = p.getRelativePath();
            String dir = p.getParent();
            if (dir != null) {
                // create directory first
                ContentFileInfo info = null;
                try {
                    info = content.getFileInfo(dir, userCaller);
                } catch (IOException e) { }
                if (info == null) {
                    content.createDirectory(dir, true, userCaller);
                }
            }
            content.importFile(filePath, data, mimeType, userCaller);
            // Unlock runs only after a successful import; an exception skips it, and the handlers
            // below mark the transaction rollback-only.
            content.unlock(userCaller);

            if (keepMetaDataLock) {
                metaData.lock(0, userCaller);
            }

            // Info is looked up for the trimmed filePath, while the reported URI is the one built
            // from the original parts.
            return getFileInfo(content, filePath, uri.toString(), userCaller);

        } catch (MinorFinderException e) {
            service.sessionContext.setRollbackOnly();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
            // Not-found lookups during upload are reported as IOException, which this method
            // declares, rather than as a CMS exception.
            throw new IOException("Could not upload file " + uri + ": " + e);
            
        } catch (FinderException e) {
            service.sessionContext.setRollbackOnly();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "File not found " + uri + ": " + e);
            }
            throw new IOException("Could not upload file " + uri + ": " + e);

        } catch (InvalidSessionKeyException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (FileNotFoundException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSServerException(50000,
                                         e.getMessage(), e);
        } catch (IOException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSServerException(50000,
                                         e.getMessage(), e);
        } catch (LockException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40902,
                                           e.getMessage(), e);
        }
    }
    
    /**
     * Resolves and locks like uploadFile but uses cfi's path untrimmed, captures the file's info
     * before deleting it, and returns that snapshot.
     */
    public FileInfo removeFile(String uriStr, CMSubject caller) 
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        URI uri = getUri(uriStr);
        try {
            Caller userCaller = service.getCaller(caller);
            ContentFileIdentifier cfi = ServiceLegacyUtil.parseURI(service.idFactory, uri);
            VersionedContentId vid = getVersionedContentId(cfi);
            ContentMetaDataLocal metaData = getContentMetaData(vid);
            LockInfo lockInfo = metaData.getLockInfo();
            boolean keepMetaDataLock = false;
            if (lockInfo != null) {
                keepMetaDataLock = (lockInfo.getLockedVersion() == VersionedContentId.META_DATA_VERSION);
            }

            ContentLocal content = getWritableContent(vid);
            content.lock(0, userCaller);

            String path = cfi.getPath();
            // A missing file surfaces from content.getFileInfo as FileNotFoundException, which the
            // handler below maps to CMSNotFoundException 40406 with rollback.
            FileInfo info = getFileInfo(content, path, uriStr, userCaller);
            if (info == null) {
                service.sessionContext.setRollbackOnly();
                throw new CMSNotFoundException(40406,
                                               "Could not find file " + uriStr);
            }
            content.deleteFile(path, userCaller);
            content.unlock(userCaller);

            if (keepMetaDataLock) {
                metaData.lock(0, userCaller);
            }

            return info;
        } catch (FileNotFoundException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40406,
                                           "Could not find file " + uriStr + ": " + e, e);
        } catch (MinorFinderException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40406,
                                           "Could not find file " + uriStr + ": " + e, e);
        } catch (FinderException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSNotFoundException(40406,
                                           "Could not find file " + uriStr + ": " + e, e);
        } catch (InvalidSessionKeyException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (PermissionDeniedException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSSecurityException(40100,
                                           e.getMessage(), e);
        } catch (IOException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSServerException(50000,
                                         e.getMessage(), e);
        } catch (LockException e) {
            service.sessionContext.setRollbackOnly();
            throw new CMSConflictException(40902, e.getMessage(), e);
        }
    }

    /**
     * Splits a content path into a parent directory and a last name after stripping leading and
     * trailing slashes; a null path leaves both fields null.
     */
    static class Path {
        private String parent;
        private String name;

        public Path(String path) {
            if (path == null)
                return;

            int first = 0;
            int last = path.length() - 1;
            // For "//a/b//" the loops stop at first 2 and last 4, so the substring is "a/b"; an
            // all-slash string gives an empty result.
            for (; first <= last && path.charAt(first) == '/'; first++) { }
            for (; last >= first && path.charAt(last) == '/'; last--) { }

            path = path.substring(first, last + 1);
            last = path.lastIndexOf("/");
            // After trimming, the string cannot begin with a slash, so lastIndexOf is either -1 or
            // greater than 0; "a/b" yields parent "a" and name "b".
            if (last > 0) {
                parent = path.substring(0, last);
                name = path.substring(last + 1);
            } else {
                // An empty path gets parent null and name "", so getRelativePath returns "" and
                // uploadFile skips the directory step; a single name gets parent "" instead.
                if (path.length() == 0) {
                    parent = null;
                    name = "";
                } else {
                    parent = "";
                    name = path;
                }
            }
        }

        /**
         * Rejoins parent and name with one slash, dropping empty parts: parent "" and name "b.txt"
         * give "b.txt", and both fields null give null.
         */
        public String getRelativePath() {
            if (parent == null && name == null)
                return null;
            StringBuffer b = new StringBuffer();
            if (parent != null)
                b.append(parent);
            if (name != null && name.length() > 0) {
                if (b.length() > 0)
                    b.append("/");
                b.append(name);
            }
            return new String(b);
        }

        public String getParent() {
            return parent;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return "Path(parent=" + parent + " name=" + name + " rel=" + getRelativePath() + ")";
        }
    }

    protected ContentMetaDataLocal getContentMetaData(VersionedContentId vid)
        throws MinorFinderException, FinderException
    {
        // Reads call bindToTx on the metadata, whereas getWritableContent calls lockToTx.
        ContentMetaDataLocal metaData = service.contentService.getContentMetaData(vid);
        metaData.bindToTx();

        return metaData;
    }
    
    protected ContentLocal getContent(VersionedContentId vid)
        throws MinorFinderException, FinderException
    {
        // The metadata result is discarded; the call is made for its bindToTx step and so that
        // finder failures on the metadata abort the read before the content is fetched.
        getContentMetaData(vid);

        return service.contentService.getContent(vid);
    }

    protected ContentLocal getWritableContent(VersionedContentId vid)
        throws MinorFinderException, FinderException
    {
        // Writers lock the metadata to the transaction here instead of binding it.
        ContentMetaDataLocal metaData = service.contentService.getContentMetaData(vid);
        metaData.lockToTx();

        return service.contentService.getContent(vid);
    }

    /**
     * A null identifier becomes CMSServerException 50000; because no throws clause is declared,
     * CMSServerException must be an unchecked exception.
     */
    protected VersionedContentId getVersionedContentId(ContentFileIdentifier cfi) {
        if (cfi != null) {
            return service.contentService.getVersionedContentId(cfi.getRealContentId());
        } else {
            throw new CMSServerException(50000, 
                                         "Could not parse URI to a contentId");
        }
    }
    
    /**
     * Wraps URISyntaxException as CMSServerException 50000, keeping the parser message and cause.
     */
    protected URI getUri(String uri) 
        throws CMSServerException
    {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, 
                                         e.getMessage(), e);
        }
    }
    
    protected URI getUri(String scheme, String host, String path) 
        throws CMSServerException
    {
        try {
            return new URI(scheme, host, path, null);
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, 
                                         e.getMessage(), e);
        }
    }
    
    /**
     * Carries over only mime type, size and last-modified time; the other StdFileInfo arguments
     * are fixed at null and -1, and a null oldInfo throws NullPointerException.
     */
    protected FileInfo getFileInfo(String uriStr, ContentFileInfo oldInfo) {
        return new StdFileInfo(uriStr, oldInfo.getMimeType(), oldInfo.getSize(), 
                               null, -1, oldInfo.getLastModified(), -1);
    }
}
