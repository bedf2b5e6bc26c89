package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Access to files for a content.
 */
public class FilesInternal extends FilesBase {
    protected static final String CLASS = FilesInternal.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Get files for content.
     * @param filesServerRootDir
     *                 The file systems root dir where all contents and their files are stored.
     * @param contentId
     *                 The content to get files for.
     * @exception IOException
     */
    public FilesInternal(File filesServerRootDir, ContentId contentId) throws IOException {
        VersionedContentId versionedCId = null;

        if (contentId instanceof VersionedContentId) {
            versionedCId = (VersionedContentId) contentId;

            // -1 is the only negative version accepted
            if (versionedCId.getVersion() < 0 && versionedCId.getVersion() != VersionedContentId.META_DATA_VERSION) {
                throw new IOException("not a real version in " + contentId);
            }

            this.contentId = contentId;
            // Each version gets its own directory below the server root, built from the versioned
            // id.
            filesRootDir = new File(filesServerRootDir, createPath(versionedCId));
        } else {
            // Plain ids are rejected because the directory path depends on the version.
            throw new IOException("not a versioned content " + contentId);
        }
    }

    /**
     * Create a new directory for files for a new content.
     * 
     * @param filesServerRootDir
     *                        The file systems root dir where all contents and their files are stored.
     * @param contentId
     *                        The new content id.
     * @param copyFromContentId
     *                        The existing content to copy files from.
     * @exception IOException
     */
    public FilesInternal(File filesServerRootDir, VersionedContentId contentId, VersionedContentId copyFromContentId)
        throws IOException {
        // Only the new id is validated by the other constructor; copyFromContentId is used without
        // checks.
        this(filesServerRootDir, contentId);

        File copyFromRootDir = new File(filesServerRootDir, createPath(copyFromContentId));

        // A source without a directory is not an error; the new content then starts with no files.
        if (copyFromRootDir.exists()) {
            FileUtil.copyDirectoryRecursively(copyFromRootDir, filesRootDir);
        }
    }
}
