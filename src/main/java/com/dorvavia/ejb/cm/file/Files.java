package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentFileInfo;

import java.io.IOException;

/**
 * The files and directories of one content version. Paths are relative to
 * the content, with '/' as separator; "" is the content's root directory.
 */
public interface Files {

    public void load() throws IOException;

    public void close();

    public ContentFileInfo getFileInfo(String relPath) throws IOException;

    public ContentFileInfo[] listFiles(String relDir, boolean recursive) throws IOException;

    public void createDirectory(String relPath, boolean createParents) throws IOException;

    public void deleteDirectory(String relPath, boolean deleteChildren) throws IOException;

    public void importFile(String relPath, byte[] data) throws IOException;

    public byte[] exportFile(String relPath) throws IOException;

    public void deleteFile(String relPath) throws IOException;
}
