/*
 * Immutable metadata for one stored file, identified by its URI, with MIME type, length, checksum
 * and three timestamps. Callers must test for the unknown markers before using a time or the
 * checksum.
 */
package com.dorvavia.service.cm.standard.file;

import com.dorvavia.service.cm.api.file.FileInfo;

public class StdFileInfo implements FileInfo {

    private final String uri;

    private final String mimeType;

    private final long length;

    private final String checksum;

    private final long created;

    private final long lastModified;

    /**
     * Nothing orders the three times relative to each other, and each may be unknown on its own.
     */
    private final long lastAccessed;

    /**
     * Times are in ms; -1 and a null checksum stand for unknown.
     */
    public StdFileInfo(String uri, String mimeType, long length, String checksum, long created,
            long lastModified, long lastAccessed) {
        // Nothing is validated, so a null URI or a negative length is kept as is.
        this.uri = uri;
        this.mimeType = mimeType;
        this.length = length;
        this.checksum = checksum;
        this.created = created;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
    }

    public String getURI() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getLength() {
        return length;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getCreated() {
        return created;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }
}
