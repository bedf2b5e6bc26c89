package com.dorvavia.cm;

import java.io.Serializable;

/**
 * Describes a file or directory of a content. The path of a file is its directory and name joined by
 * "/", without a leading "/"; the root directory has the path "".
 */
public class ContentFileInfo implements Serializable {
    private final String directory;

    private final String name;

    private final String mimeType;

    private final boolean isDirectory;

    private final long lastModified;

    private final long size;

    public ContentFileInfo(String directory, String name, String mimeType, boolean isDirectory,
            long lastModified, long size) {
        this.directory = directory;
        this.name = name;
        this.mimeType = mimeType;
        this.isDirectory = isDirectory;
        this.lastModified = lastModified;
        this.size = size;
    }

    public ContentFileInfo(String directory, String name, boolean isDirectory, long lastModified,
            long size) {
        this(directory, name, null, isDirectory, lastModified, size);
    }

    public ContentFileInfo(ContentFileInfo other) {
        this(other, other.getMimeType());
    }

    /**
     * Copies other with another mime type.
     */
    public ContentFileInfo(ContentFileInfo other, String mimeType) {
        this(other.getDirectory(), other.getName(), mimeType, other.isDirectory(),
                other.getLastModified(), other.getSize());
    }

    /**
     * The path of the parent directory ("" or null for the root).
     */
    public String getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        if (directory == null || directory.equals("")) {
            return name;
        }

        return directory + "/" + name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }
}
