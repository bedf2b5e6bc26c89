package com.dorvavia.service.cm.api.file;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stores files under URIs.
 */
public interface FileService {

    /**
     * The file's info, or null if there is no such file.
     */
    FileInfo getFileInfo(String uri, CMSubject subject) throws CMSServerException, CMSSecurityException;

    /**
     * The file's data, or null if there is no such file. The caller closes the stream.
     */
    InputStream getFile(String uri, CMSubject subject) throws CMSServerException, CMSSecurityException;

    /**
     * Stores the data (replacing any file there) and returns the info with the file's URI.
     */
    FileInfo uploadFile(String scheme, String host, String path, InputStream data, String mimeType,
            CMSubject subject) throws CMSServerException, CMSSecurityException, CMSConflictException, IOException;

    /**
     * Removes the file and returns the info it had.
     */
    FileInfo removeFile(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;
}
