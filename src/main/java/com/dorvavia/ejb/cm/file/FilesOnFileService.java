/*
 * Implements Files by splitting each file in two: its bytes go to a FileServiceLocalDiskRaw rooted
 * at the current version's directory, while the wrapped metadata store holds the directory tree
 * and, as the content of each file entry, that file's URI encoded in UTF-8. Imports upload to the
 * file service first and then record the returned URI; exports and deletes read the URI back from
 * the metadata store before touching the file service. File info merges name, directory and
 * modification time from the metadata store with the length reported by the file service. Checked
 * CMS service exceptions are rewrapped as IOExceptions with the original as cause.
 */
package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteInputStreamWrap;
import com.dorvavia.ejb.rmi.RemoteOutputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStreamWrap;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.basic.file.FileServiceLocalDiskRaw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FilesOnFileService implements Files {

    private static final String SCHEME = "file";
    private static final String HOST_FILES = "dorvavia";
    /**
     * Holds file bytes only; directory operations in this class never reach it.
     */
    private final FileService _fileService;
    /**
     * Decides which paths exist; lookups of existing files here go through it first to find the
     * URI.
     */
    private final Files _metadataStore;

    /*
     * File data is kept by a FileService on local disk, while the metadata
     * store keeps the directory structure and the URI of each file. Files of
     * the previous version, if any, are copied to the directory of the
     * current version.
     */
    public FilesOnFileService(File rootDir, VersionedContentId currentid, 
            VersionedContentId previousId, Files metadataStore) throws IOException 
    {
        File newPath = new File (rootDir, FilesBase.createPath(currentid));
        
        if (previousId != null) {
            File oldPath = new File(rootDir, FilesBase.createPath(previousId));
            if (oldPath.exists()) {
                // The copy runs before the file service is created, so the new version's service
                // starts over a directory already holding the previous version's files.
                FileUtil.copyDirectoryRecursively(oldPath, newPath);
            }
        }
        
        this._fileService = new FileServiceLocalDiskRaw(newPath, FilenameEncoding.ASCII);
        _metadataStore = metadataStore;
    }
    
    public void load() throws IOException {
        // All is done in the constructor
    }

    public void store() throws IOException {
        // All is done directly (since FileService doesn't separate this work)
    }

    public void close() {
        // N/A here
    }

    public ContentFileInfo getFileInfo(String relPath) throws IOException {
        try
        {
            String path = FilesBase.checkPath(relPath);

            ContentFileInfo baseFileInfo = _metadataStore.getFileInfo(path); 

            // Directories have no data in the file service, so the metadata info is returned
            // unchanged.
            if (baseFileInfo.isDirectory()) {
                return baseFileInfo;
            } else {
                // get file length from file service
                String uri = getUriForPath(path);
                
                FileInfo fileInfo = _fileService.getFileInfo(uri, null); 
                if (fileInfo == null)
                    throw new FileNotFoundException("File '" + path + "' not found.");
                
                // Only the length comes from the file service; all other fields are the metadata
                // store's.
                return new ContentFileInfo(
                        baseFileInfo.getDirectory(), 
                        baseFileInfo.getName(), 
                        baseFileInfo.isDirectory(),
                        baseFileInfo.getLastModified(), 
                        fileInfo.getLength());
            }
        }
        catch (CMSServerException e)
        {
            throw createIOExceptionWithCause(e);
        }
        catch (CMSSecurityException e)
        {
            throw createIOExceptionWithCause(e);
        }
    }

    /**
     * The metadata store's content for a file path is the URI written by importFileInternal, so it
     * is decoded with the same UTF-8 charset.
     */
    private String getUriForPath(String path) throws IOException {
        byte[] uriBytes = _metadataStore.exportFile(path);

        String uri;
        try {
            uri = new String (uriBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new FileNotFoundException("JVM doesn't support UTF-8");
        }
        return uri;
    }

    public ContentFileInfo[] listFiles(String relDir, boolean recursive)
            throws IOException {
        String dir = FilesBase.checkPath(relDir);
        List fileInfos = new ArrayList();

        ContentFileInfo[] files = _metadataStore.listFiles(dir, recursive); 
        
        // Each listed entry is resolved again through getFileInfo, costing one file-service lookup
        // per file, so file entries carry their real length and a file missing from the service
        // fails the whole listing with FileNotFoundException.
        for (int i = 0; i < files.length; i++) {
            fileInfos.add(getFileInfo(files[i].getPath()));
        }

        return (ContentFileInfo[]) fileInfos.toArray(new ContentFileInfo[fileInfos
                .size()]);
    }

    public void createDirectory(String relPath, boolean createParents)
            throws IOException {
        try
        {
            _metadataStore.createDirectory(relPath, createParents);
        }
        catch (CMSServerException e)
        {
            throw createIOExceptionWithCause(e);
        }
    }

    public void deleteDirectory(String relPath, boolean deleteChildren)
            throws IOException {
        String path = FilesBase.checkPath(relPath);

        // deleteChildren and this method recurse into each other, removing a tree bottom-up. For a
        // directory holding subdirectory d with one file f, f is deleted first, then d once it is
        // empty, then this directory.
        if (deleteChildren) {
            deleteChildren(path);
        }

        // Without deleteChildren any entry at all makes the delete fail here, before the metadata
        // store is touched.
        ContentFileInfo[] remainingFiles = listFiles(path, false);
        if (remainingFiles.length > 0) {
            throw new IOException("Can't delete non-empty directory " + relPath);
        }

        _metadataStore.deleteDirectory(relPath, deleteChildren);
    }

    private void deleteChildren(String path) throws IOException {
        ContentFileInfo filesToDelete[] = listFiles(path, false);
        for (int i = 0; i < filesToDelete.length; i++) {
            ContentFileInfo contentFileInfo = filesToDelete[i];
            if (contentFileInfo.isDirectory()) {
                deleteDirectory(contentFileInfo.getPath(), true);
            } else {
                deleteFile(contentFileInfo.getPath());
            }
        }
    }

    public void importFile(String relPath, RemoteInputStream data)
            throws IOException {

        // Both import overloads wrap their source as an InputStream and share importFileInternal,
        // which also closes it.
        importFileInternal(relPath, new RemoteInputStreamWrap(data));
    }

    public void importFile(String relPath, byte[] data) throws IOException {
        importFileInternal (relPath, new ByteArrayInputStream(data));
    }

    private void importFileInternal(String relPath, InputStream data) throws IOException
    {
        try
        {
            String path = FilesBase.checkPath(relPath);
            
            // The bytes are stored first; the URI is recorded only after the upload succeeds, so a
            // failed upload leaves no metadata entry.
            FileInfo fileInfo = _fileService.uploadFile(SCHEME, HOST_FILES, path, data, null, null);
            
            byte[] uri = fileInfo.getURI().getBytes("UTF-8");
            _metadataStore.importFile(relPath, uri);
        }
        catch (CMSServerException e)
        {
            throw createIOExceptionWithCause(e);
        }
        catch (CMSSecurityException e)
        {
            throw createIOExceptionWithCause(e);
        }
        catch (CMSConflictException e)
        {
            throw createIOExceptionWithCause(e);
        }
        finally
        {
            // The source stream is closed on every outcome, including failures.
            data.close();
        }
    }

    public void exportFile(String relPath, RemoteOutputStream data)
            throws IOException {
        exportFileInternal(relPath, new RemoteOutputStreamWrap(data));
    }

    public byte[] exportFile(String relPath) throws IOException {
        // Buffers the whole file in memory; closing a ByteArrayOutputStream has no effect, so the
        // finally block only tidies up.
        ByteArrayOutputStream sink = null;
        try
        {
            sink = new ByteArrayOutputStream();
            exportFileInternal(relPath, sink);
            return sink.toByteArray();
        }
        finally
        {
            if(sink != null) {
                sink.close();
            }
        }
    }
    
    private void exportFileInternal(String relPath, OutputStream data) throws IOException {
        InputStream file = null;
        try
        {
            String uri = getUriForPath(relPath);
            if (uri == null)
                throw new FileNotFoundException("File '" + relPath + "' not found.");
            // A null stream from the file service means the URI resolves to nothing, which is
            // reported as a missing file.
            file = _fileService.getFile(uri, null);
            if (file == null) {
                throw new FileNotFoundException("File '" + relPath + "' not found.");
            }

            StreamUtil.connect(file, data);
        }
        catch (CMSServerException e)
        {
            throw createIOExceptionWithCause(e);
        }
        catch (CMSSecurityException e)
        {
            throw createIOExceptionWithCause(e);
        }
        finally
        {
            // Only the file service's stream is closed here; the output stream stays open and
            // belongs to the caller.
            if (file != null)
                file.close();
        }
    }

    public void deleteFile(String relPath) throws IOException {
        try
        {
            // The URI has to be read before the metadata entry is removed, since it is stored only
            // there. If removeFile then fails, the metadata entry is already gone when the
            // IOException reaches the caller.
            String uri = getUriForPath(relPath);
            
            _metadataStore.deleteFile(relPath);
            
            _fileService.removeFile(uri, null);
        }
        catch (CMSServerException e)
        {
            throw createIOExceptionWithCause(e);
        }
        catch (CMSSecurityException e)
        {
            throw createIOExceptionWithCause(e);
        }
        catch (CMSNotFoundException e)
        {
            throw createIOExceptionWithCause(e);
        }
        catch (CMSConflictException e)
        {
            throw createIOExceptionWithCause(e);
        }
    }
    
    private IOException createIOExceptionWithCause(Exception e) {
        // The CMS exception's message is copied and the exception attached with initCause, so its
        // stack trace stays reachable from the IOException.
        IOException toThrow = new IOException(e.getMessage());
        toThrow.initCause(e);
        return toThrow;
    }
    
}
