/*
 * Carries out the Files operations with java.io.File under one directory per content version. Each
 * public path first goes through checkPath, then getFile resolves it against filesRootDir, and the
 * operation checks whether the target is a file or a directory before touching the disk. This
 * class never assigns contentId or filesRootDir, so a subclass must set them before any call.
 * Nothing is cached, so load and close do nothing and each call sees the disk as it is. The
 * byte-array import and export run through private stream helpers.
 */
package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implementation of {@link Files} on the local disk: the files of a content
 * version are kept below the directory {@link #filesRootDir}. Changes are
 * written immediately.
 */
public abstract class FilesBase implements Files {

    /** The content version these files belong to. */
    protected ContentId contentId;

    /** The directory of the content version's files. */
    protected File filesRootDir;

    protected FilesBase() {
    }

    /**
     * @return the directory, relative to a root, of the files of a content
     *         version: "major/minor/version".
     */
    public static String createPath(VersionedContentId contentId) {
        // For major 1, minor 2 and version 3 this gives "1/2/3".
        return contentId.getMajor() + "/" + contentId.getMinor() + "/" + contentId.getVersion();
    }

    /**
     * Normalizes a path relative to a content: no leading, trailing or double
     * '/'; "" (also for null) is the root directory.
     *
     * @throws IOException if the path contains "." or ".."
     */
    public static String checkPath(String path) throws IOException {
        StringBuffer result = new StringBuffer();

        if (path != null) {
            // Splitting on '/' drops empty tokens, so "/a//b/" yields "a" and "b" and the result
            // "a/b"; a path of only slashes gives "", the root.
            StringTokenizer st = new StringTokenizer(path, "/");

            while (st.hasMoreTokens()) {
                String name = st.nextToken();

                // Only whole segments are compared, so "..x" or "a.b" pass, while no segment can
                // name the current or parent directory.
                if (name.equals(".") || name.equals("..")) {
                    throw new IOException("illegal path '" + path + "'");
                }
                if (result.length() > 0) {
                    result.append('/');
                }
                result.append(name);
            }
        }
        return result.toString();
    }

    public void load() throws IOException {
        // files are read from disk when asked for
    }

    public void close() {
        // nothing is kept open
    }

    public ContentFileInfo getFileInfo(String relPath) throws IOException {
        String path = checkPath(relPath);
        File file = getFile(path);

        // Works for files and directories alike; the root "" gives an info with no directory.
        if (!file.exists()) {
            throw new FileNotFoundException("file/directory '" + path + "' not found in " + contentId);
        }
        return createFileInfo(path, file);
    }

    public ContentFileInfo[] listFiles(String relDir, boolean recursive) throws IOException {
        String path = checkPath(relDir);
        File dir = getFile(path);

        if (!dir.isDirectory()) {
            throw new FileNotFoundException("directory '" + path + "' not found in " + contentId);
        }

        List result = new ArrayList();
        listFiles(result, path, dir, recursive);

        return (ContentFileInfo[]) result.toArray(new ContentFileInfo[result.size()]);
    }

    /** Adds the children of dir to result, descending into subdirectories if recursive. */
    private void listFiles(List result, String path, File dir, boolean recursive) throws IOException {
        // File.list returns null on an I/O error or for a non-directory; the check in the caller
        // already made sure dir is a directory, so null here means the read failed.
        String[] names = dir.list();

        if (names == null) {
            throw new IOException("could not list directory '" + path + "' in " + contentId);
        }
        // Sorting fixes the order; in recursive mode a directory's entry comes just before its
        // children, e.g. "a", "a/x", "b".
        Arrays.sort(names);

        for (int i = 0; i < names.length; i++) {
            // Children of the root get no leading '/'.
            String childPath = path.length() == 0 ? names[i] : path + "/" + names[i];
            File child = new File(dir, names[i]);

            result.add(createFileInfo(childPath, child));

            if (recursive && child.isDirectory()) {
                listFiles(result, childPath, child, recursive);
            }
        }
    }

    public void createDirectory(String relPath, boolean createParents) throws IOException {
        String path = checkPath(relPath);
        File dir = getFile(path);

        // An existing directory is accepted, so a repeated call returns without error.
        if (dir.isDirectory()) {
            return;
        }
        if (dir.exists()) {
            throw new IOException("'" + path + "' is not a directory in " + contentId);
        }
        // Without createParents a nested path needs its parent; for "a/b" with no "a" this throws
        // naming "a". A top-level path has no '/' and skips this check.
        if (!createParents && path.indexOf('/') > 0 && !dir.getParentFile().isDirectory()) {
            throw new FileNotFoundException("directory '" + path.substring(0, path.lastIndexOf('/'))
                    + "' not found in " + contentId);
        }
        // mkdirs also creates missing parents, which is what createParents asks for.
        if (!dir.mkdirs()) {
            throw new IOException("could not create directory '" + path + "' in " + contentId);
        }
    }

    public void deleteDirectory(String relPath, boolean deleteChildren) throws IOException {
        String path = checkPath(relPath);
        File dir = getFile(path);

        if (!dir.isDirectory()) {
            throw new FileNotFoundException("directory '" + path + "' not found in " + contentId);
        }
        if (deleteChildren) {
            if (!FileUtil.deleteRecursively(dir)) {
                throw new IOException("could not delete directory '" + path + "' in " + contentId);
            }
        } else if (!dir.delete()) {
            throw new IOException("directory '" + path + "' is not empty in " + contentId);
        }
    }

    public void importFile(String relPath, byte[] data) throws IOException {
        importFileInternal(relPath, new ByteArrayInputStream(data));
    }

    /** Writes the file from data, which is closed. */
    private void importFileInternal(String relPath, InputStream data) throws IOException {
        // The outer finally closes data on every path, including when checkPath or the checks
        // throw before any byte is written.
        try {
            String path = checkPath(relPath);
            File file = getFile(path);

            if (file.isDirectory()) {
                throw new IOException("'" + path + "' is a directory in " + contentId);
            }
            // No directories are created here; the parent must already exist.
            if (!file.getParentFile().isDirectory()) {
                throw new FileNotFoundException("directory of '" + path + "' not found in " + contentId);
            }

            // FileOutputStream replaces the content of an existing file.
            OutputStream out = new FileOutputStream(file);
            try {
                StreamUtil.connect(data, out);
            } finally {
                out.close();
            }
        } finally {
            data.close();
        }
    }

    public byte[] exportFile(String relPath) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        exportFileInternal(relPath, data);
        return data.toByteArray();
    }

    /** Writes the file to data, which is left open. */
    private void exportFileInternal(String relPath, OutputStream data) throws IOException {
        String path = checkPath(relPath);
        File file = getFile(path);

        if (file.isDirectory()) {
            throw new IOException("'" + path + "' is a directory in " + contentId);
        }
        // Tested after isDirectory so a directory gets its own message.
        if (!file.exists()) {
            throw new FileNotFoundException("'" + path + "' not found in " + contentId);
        }

        InputStream in = new FileInputStream(file);
        try {
            StreamUtil.connect(in, data);
        } finally {
            // Only the file's own input stream is closed here; the caller's stream stays open.
            StreamUtil.close(in);
        }
    }

    public void deleteFile(String relPath) throws IOException {
        String path = checkPath(relPath);
        File file = getFile(path);

        // isFile is false both for a missing path and for a directory, so asking to delete a
        // directory is reported as not found.
        if (!file.isFile()) {
            throw new FileNotFoundException("file '" + path + "' not found in " + contentId);
        }
        if (!file.delete()) {
            throw new IOException("could not delete '" + path + "' in " + contentId);
        }
    }

    /** @return the file at a checked path. */
    private File getFile(String path) {
        // The empty path from checkPath stands for the root itself.
        return path.length() == 0 ? filesRootDir : new File(filesRootDir, path);
    }

    /** @return the info of the file at a checked path; the root has no directory. */
    private ContentFileInfo createFileInfo(String path, File file) {
        int slash = path.lastIndexOf('/');
        // dir is the part before the last '/', "" for a top-level entry and null only for the
        // root; the name is the rest, e.g. "a/b/c.txt" gives "a/b" and "c.txt", "x" gives "" and
        // "x".
        String dir = slash >= 0 ? path.substring(0, slash) : (path.length() == 0 ? null : "");
        boolean isDirectory = file.isDirectory();

        // Directories report a length of 0.
        return new ContentFileInfo(dir, path.substring(slash + 1), isDirectory,
                file.lastModified(), isDirectory ? 0 : file.length());
    }
}
