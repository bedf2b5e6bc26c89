package com.dorvavia.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
    /**
     * Copies the directory src with all its files and sub-directories to dst, which is created.
     */
    public static void copyDirectoryRecursively(File src, File dst) throws IOException
    {
        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("Could not create directory " + dst);
        }
        File[] children = src.listFiles();
        if (children == null) {
            throw new IOException("Could not list directory " + src);
        }
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                copyDirectoryRecursively(child, target);
            } else {
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes the file, or the directory with everything in it; true if it is gone.
     */
    public static boolean deleteRecursively(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
