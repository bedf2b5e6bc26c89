/*
 * Stores the files of one versioned content as rows in a database table and keeps an in-memory
 * tree of directory and file metadata to answer lookups. Each row is keyed by the content's major,
 * minor and version numbers plus an encoded path. The tree is built lazily: load() clears it, and
 * the first operation that needs it calls ensureLoaded(), which reads every row's path, data size
 * and modification time through loadThisJDBC. Each changing method walks the slash-separated path
 * through the tree, writes to the database at once on its own connection, and updates the cached
 * nodes and the parent directory's time, so store() and close() have nothing to do. Imports are
 * fully buffered by InputStreamWithSize so their byte length is known before binding, and exports
 * stream the stored Blob back in 8192-byte chunks.
 */
package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.SqlExceptionHandler;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteInputStreamWrap;
import com.dorvavia.ejb.rmi.RemoteOutputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStreamWrap;
import com.dorvavia.ejb.sql.JDBCUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Implementation of {@link Files} based on the database (files are stored as
 * Blobs in the contentfile table).
 */
public class BlobFiles implements BlobFilesSQL, Files {
    /**
     * Used as the source class name in every logger call; ContentDirectoryInfo builds its own log
     * name from it.
     */
    protected final static String CLASS = BlobFiles.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /** The database connection from which this files object is loaded. */
    protected DataSource dataSource;

    /** Content ID for this copy of files. */
    protected VersionedContentId contentId;

    /** The root directory of all files. */
    protected ContentDirectoryInfo contentRootDirInfo;

    /** The type of the BLOB fields in <em>dataSource</em> database. */
    protected int blobType = -1;

    /**
     * Both arguments are checked before they are stored, and the directory tree is left null, so
     * nothing is read from the database until the first call that needs metadata. Because exiting
     * is logged in finally, the log records the exit even when an IllegalArgumentException is
     * thrown.
     */
    public BlobFiles(DataSource dataSource, VersionedContentId contentId) {
        logger.entering(CLASS, "BlobFiles", contentId);

        try {
            if (dataSource == null) {
                throw new IllegalArgumentException("null dataSource");
            }
            this.dataSource = dataSource;
            if (contentId == null) {
                throw new IllegalArgumentException("null contentId");
            }
            this.contentId = contentId;
            this.contentRootDirInfo = null;
        } finally {
            logger.exiting(CLASS, "BlobFiles");
        }
    }

    /** Initializes a new contentfile for a versioned content - copies each file from
     * the version identified by <em>fromContentId</em>.
     * @throws IOException If copying the files fails.
     */
    public BlobFiles(DataSource dataSource, VersionedContentId contentId, VersionedContentId fromContentId) throws IOException {
        // Running this(...) first means a null dataSource or contentId fails with
        // IllegalArgumentException before any connection is opened.
        this(dataSource, contentId);
        // Copy the files of <em>fromContentId</em> to <em>contentId</em>.
        try {
            Connection con = null;
            PreparedStatement stmt = null;
            PreparedStatement insertStmt = null;
            ResultSet rs = null;
            // Counts the rows added to the insert batch on the row-by-row path and is handed to
            // executeBatch.
            int numberOfQueries = 0;

            // One connection serves both branches, and each branch's finally closes it.
            // SQLExceptions raised inside a branch are already converted there, so the outer catch
            // only handles those from opening the connection or from the check that picks the
            // branch.
            con = dataSource.getConnection();
            // When the database can insert from a select on the same table, the copy is one
            // statement; otherwise every source row is read and re-inserted through a batch.
            if (JDBCUtil.canInsertWithSelectFromSameTable(con)) {
                try {
                    if (JDBCUtil.isDB2(con)) {
                        // DB2 platform.
                        logger.logp(Level.FINE, CLASS, "BlobFiles", COPY_DB2);
                        // DB2 gets its own statement text, but both variants take the target id in
                        // parameters 1 to 3 and the source id in parameters 4 to 6.
                        stmt = con.prepareStatement(COPY_DB2);
                    } else {
                        logger.logp(Level.FINE, CLASS, "BlobFiles", COPY_SQL);
                        stmt = con.prepareStatement(COPY_SQL);
                    }
                    // To
                    stmt.setInt(1, contentId.getMajor());
                    stmt.setInt(2, contentId.getMinor());
                    stmt.setInt(3, contentId.getVersion());
                    // From
                    stmt.setInt(4, fromContentId.getMajor());
                    stmt.setInt(5, fromContentId.getMinor());
                    stmt.setInt(6, fromContentId.getVersion());
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    String message = "Exception while copying data from " + fromContentId + " to " + contentId;
                    IOException ioe = new IOException(message);
                    // The connection is passed along with the error, and the result becomes the
                    // cause, so callers of the constructor only ever see an IOException.
                    ioe.initCause(JDBCUtil.safeEjbOrDeadlockException(con, e));
                    throw ioe;
                } finally {
                    JDBCUtil.close(con, stmt);
                }
            } else {
                try {
                    // Read all files from <em>fromContentId</em>.
                        logger.logp(Level.FINE, CLASS, "BlobFiles", SELECT_ALL_FILES_SQL);
                    // Parameters 1 to 3 pick the source version's rows; the result columns are
                    // read below as path (1), data (2) and lastmodified (3).
                    stmt = con.prepareStatement(SELECT_ALL_FILES_SQL);
                    // From
                    stmt.setInt(1, fromContentId.getMajor());
                    stmt.setInt(2, fromContentId.getMinor());
                    stmt.setInt(3, fromContentId.getVersion());
                    rs = stmt.executeQuery();

                    logger.logp(Level.FINE, CLASS, "BlobFiles", INSERT_SQL);
                    insertStmt = con.prepareStatement(INSERT_SQL);

                    // This local shadows the blobType field; getBlobType still caches the detected
                    // type in the field for later calls on this object.
                    int blobType = getBlobType(con);

                    while (rs.next()) {
                        // Write this <em>path</em> to <em>contentId</em>.
                        // To
                        insertStmt.setInt(1, contentId.getMajor());
                        insertStmt.setInt(2, contentId.getMinor());
                        insertStmt.setInt(3, contentId.getVersion());
                        // The path column is copied as read, with no decode or re-encode, so the
                        // stored encoded form carries over unchanged.
                        insertStmt.setString(4, rs.getString(1));
                        switch (blobType) {
                        case JDBCUtil.BLOBTYPE_BLOB:
                            Blob blobData = rs.getBlob(2);
                            // A null Blob is a directory row, since createDirectory stores
                            // directories with null data, so the null is kept rather than turned
                            // into empty data.
                            if (blobData != null)
                                insertStmt.setBlob(5, blobData);
                            else {
                                insertStmt.setNull(5, Types.BLOB);
                            }
                            break;
                        default:
                            // Only the BLOB column type is handled here; any other detected type
                            // stops the copy with an SQLException, which becomes the cause of the
                            // IOException below.
                            throw new SQLException("BUG: DB not supported yet!");
                        }
                        insertStmt.setInt(6, rs.getInt(3));
                        // Rows are only queued here; the queued inserts are submitted together by
                        // executeBatch after the loop.
                        insertStmt.addBatch();
                        numberOfQueries++;
                    }
                    // Example: a source version with one directory and two files queues three
                    // inserts, so numberOfQueries is 3 when the batch runs.
                    JDBCUtil.executeBatch(insertStmt, numberOfQueries, true);
                } catch (SQLException e) {
                    String message = "Exception while copying data from " + fromContentId + " to " + contentId;
                    IOException ioe = new IOException(message);
                    ioe.initCause(JDBCUtil.safeEjbOrDeadlockException(con, e));
                    throw ioe;
                } finally {
                    // The insert statement is closed on its own, because the shared helper call
                    // below covers the connection, the select statement and its result set.
                    JDBCUtil.close(insertStmt);
                    JDBCUtil.close(con, stmt, rs);
                }
            } // Copy files the hard way.
        } catch (SQLException e) { // DB connection errors.
            String message = "Exception while copying data from " + fromContentId + " to " + contentId;
            IOException ioe = new IOException(message);
            ioe.initCause(SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e));
            throw ioe;
        }
    }


    /* (non-Javadoc)
       @see Files#load()
    */
    public void load() throws IOException {
        logger.entering(CLASS, "load");
        try {
            // Only drops the cached tree. The next operation that needs it rereads all rows, so
            // after load() the tree reflects the database again.
            this.contentRootDirInfo = null; // Lazy loading, see {@link #ensureLoaded()}.
        } finally {
            logger.exiting(CLASS, "load");
        }
    }


    /** Loads file meta information from database if not already loaded. */
    protected void ensureLoaded() throws IOException {
        // Null means the tree was never loaded or was dropped by load(). Once built, it is reused
        // and kept current by this object's own changes.
        if (contentRootDirInfo == null) {
            try {
                loadThisJDBC(); 
            } catch (Exception e) {
                String message = "Exception while loading " + contentId;
                logger.logp(Level.SEVERE, CLASS, "ensureLoaded", message, e);
                IOException ioe = new IOException(message);
                ioe.initCause(e);
                throw ioe;
            }
        }
    }

    /* (non-Javadoc)
       @see Files#store()
    */
    public void store() throws IOException {
	// Do nothing, BlobFiles does immediate stores.
    }


    /* (non-Javadoc)
       @see Files#getFileInfo(java.lang.String)
    */
    public ContentFileInfo getFileInfo(String path) throws IOException {
        // A missing path throws FileNotFoundException from the lookup. getFileInfo("") resolves to
        // the root node, which is a directory and so is returned as a copy.
        ContentFileInfo info = getFileInfoInternal(path);
        // Directories that are returned here from files can be modified. For all other files we can return the same immutable object.
        if (info.isDirectory()) {
            // Avoid modifications directly in local cache
            info = new ContentFileInfo(info);
        }
        return info;
    }

    /** Gets info about the file or directory with <em>path</em>. The returned information
     * should never be modified since these are the local caches for finding files.
     * @param path the full path to a file or directory.
     * @return the ContentFileInfo object for the file or directory indicated by <em>path</em>.
     * @throws IOException.
     */
    private ContentFileInfo getFileInfoInternal(String path) throws IOException {
        path = FilesBase.checkPath(path);
        ensureLoaded();

        ContentDirectoryInfo CD = contentRootDirInfo;
        ContentFileInfo CF = CD; // Return root directory should path be empty.
        // StringTokenizer skips empty tokens, so repeated or trailing slashes that reach it add no
        // steps, and an empty path leaves CF as the root.
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            CF = CD.getChild(st.nextToken());
            // Example: for "docs/readme.txt", "docs" must be a directory child of the root, and
            // "readme.txt" as the last token is returned whether it is a file or a directory.
            // "readme.txt/x" throws, because a file appears before the last token.
            if ((CF != null) && CF.isDirectory()) {
                CD = (ContentDirectoryInfo) CF;
            } else if ((CF == null) || (!CF.isDirectory() && st.hasMoreTokens())) {
                throw new FileNotFoundException("file/directory '" + path + "' not found in " + contentId);
            }
            // else CF is last token but is not dir - return CF.
        }
        return CF;
    }

    /* (non-Javadoc)
       @see Files#listFiles(java.lang.String, boolean)
    */
    public ContentFileInfo[] listFiles(String path, boolean recursive) throws IOException {
        // The lookup throws for missing paths, so the else branch is reached when the path names a
        // file rather than a directory.
        ContentFileInfo CF = getFileInfoInternal(path);
        if ((CF != null) && CF.isDirectory()) {
            ContentDirectoryInfo CD = (ContentDirectoryInfo) CF;
            // Nodes are collected in traversal order; within one directory that order follows
            // HashMap iteration and is unspecified.
            ArrayList retVal = new ArrayList();
            listFiles(retVal, CD, recursive);

            return (ContentFileInfo[])
                retVal.toArray(new ContentFileInfo[retVal.size()]);
        } else {
            throw new FileNotFoundException("directory '" + path + "' not found in " + contentId);
        }
    }

    /** Adds the children of <em>dir</em> to <em>children</em>, descending into subdirectories if <em>recursive</em>. **/
    private void listFiles(ArrayList children, ContentDirectoryInfo dir, boolean recursive) {
        // Pre-order: each directory's copy is added before its own contents, so a recursive
        // listing of "a" holding "a/b/c" yields b's copy and then c. File nodes are added as the
        // cached objects themselves.
        for (Iterator i = dir.children(); i.hasNext();) {
            ContentFileInfo f = (ContentFileInfo) i.next();
            if (f.isDirectory()) {
                // Avoid modifications in directories below this that are cached in this object.
                children.add(new ContentFileInfo(f));
                if (recursive)
                    listFiles(children, (ContentDirectoryInfo) f, recursive);
            } else
                children.add(f);
        }
    }

    /* (non-Javadoc)
       @see Files#createDirectory(java.lang.String, boolean)
    */
    public void createDirectory(String path, boolean createChildren) throws IOException {
        // A missing component is created only if it is the last one or createChildren is set. An
        // existing file anywhere in the path fails with IOException, and a path that already
        // exists as a directory ends the loop with no change. Each created directory is inserted
        // on its own before it is cached, so a failure midway leaves the earlier ones stored and
        // cached. Example: createDirectory("a/b/c", true) with only "a" present inserts "a/b" and
        // then "a/b/c".
        path = FilesBase.checkPath(path);
        ensureLoaded();

        ContentDirectoryInfo CD = contentRootDirInfo;
        ContentFileInfo CF;
        String token;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            CF = CD.getChild(token);
            if ((CF != null) && CF.isDirectory()) {
                CD = (ContentDirectoryInfo) CF;
            } else if (CF != null) {
                throw new IOException("'" + CF.getPath() + "' is not a directory in " + contentId);
            } else { // CF does not exist
                if (!st.hasMoreTokens() || createChildren) {
                    // Create dir in database.
                    int lastmodified = (int) (System.currentTimeMillis() / 1000);
                    CF = new ContentDirectoryInfo(CD.getPath(), token, lastmodified * 1000L);
                    Connection con = null;
                    PreparedStatement stmt = null;
                    try {
                        logger.logp(Level.FINE, CLASS, "createDirectory", INSERT_SQL);
                        con = dataSource.getConnection();
                        stmt = con.prepareStatement(INSERT_SQL);
                        // To
                        stmt.setInt(1, contentId.getMajor());
                        stmt.setInt(2, contentId.getMinor());
                        stmt.setInt(3, contentId.getVersion());
                        // Paths are encoded the same way in every statement that matches rows by
                        // path, so deleteFile and exportFile find the row written here.
                        stmt.setString(4, JDBCUtil.encodeString(CF.getPath()));

                        // Directories have no file data.
                        stmt.setNull(5, Types.BLOB);
                        stmt.setInt(6, lastmodified);
                        stmt.executeUpdate();
                    } catch (SQLException e) {
                        String message = "Exception during directory creation";
                        logger.logp(Level.SEVERE, CLASS, "createDirectory", message, e);
                        IOException ioe = new IOException(message);
                        ioe.initCause(JDBCUtil.safeEjbOrDeadlockException(con, e));
                        throw ioe;
                    } finally {
                        JDBCUtil.close(con, stmt);
                    }

                    // The parent's time is updated before the new child is attached. For a parent
                    // whose path is empty, only the cached time changes and no row is updated.
                    updateDirectory(CD, lastmodified);
                    CD.addChild(CF);
                } else {
                    // createChildren == false in this case
                    String missingDir = CD.getPath();
                    if ((missingDir != null) && !missingDir.equals("")) {
                        missingDir = missingDir + "/" + token;
                    } else {
                        missingDir = token;
                    }
                    throw new FileNotFoundException("directory '" + missingDir + "' not found in " + contentId);
                }
                // else CF doesn't exist but we are last token || createChildren
                CD = (ContentDirectoryInfo) CF;
            }
        }
    }


    /** Sets the last modified date for <em>dir</em> and tells the database about this.
     * @throws IOException
     */
    protected void updateDirectory(ContentDirectoryInfo dir, int lastModified) throws IOException {
        try {
            // Converts to milliseconds for comparing with the cached time and storing it, e.g. 5
            // becomes 5000.
            long longLastmodified = ((long) lastModified) * 1000;
            // The row is updated only when the path is non-empty and the cached time differs, so
            // several changes within the same second cost one UPDATE. The cached time is set in
            // either case.
            if (!("".equals(dir.getPath()))
                && (dir.getLastModified() != longLastmodified)) {
                Connection con = dataSource.getConnection();
                PreparedStatement stmt = null;
                try {
                    logger.logp(Level.FINE, CLASS, "updateDirectory", UPDATE_LASTMODIFIED_SQL);
                    stmt = con.prepareStatement(UPDATE_LASTMODIFIED_SQL);
                    // Parameter 1 is the new time in seconds, parameters 2 to 4 the content id and
                    // parameter 5 the encoded directory path.
                    stmt.setInt(1, lastModified);

                    stmt.setInt(2, contentId.getMajor());
                    stmt.setInt(3, contentId.getMinor());
                    stmt.setInt(4, contentId.getVersion());
                    stmt.setString(5, JDBCUtil.encodeString(dir.getPath()));
                    stmt.executeUpdate();
                } finally {
                    JDBCUtil.close(con, stmt);
                }
            }
            dir.setLastModified(longLastmodified);
        } catch (SQLException e) {
            String message = "Exception while updating the directory " + dir.getPath() + " in " + contentId;
            logger.logp(Level.WARNING, CLASS, "updateDirectory", message, e);
            IOException ioe = new IOException(message);
            // Unlike most methods here, the cause comes from SqlExceptionHandler rather than
            // JDBCUtil.safeEjbOrDeadlockException, and the failure is logged at WARNING.
            ioe.initCause(SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e));
            throw ioe;
        }
    }

    /* (non-Javadoc)
       @see Files#deleteDirectory(java.lang.String, boolean)
    */
    public void deleteDirectory(String path, boolean deleteChildren) throws IOException {
        // deleteChildren chooses between requiring an empty directory and removing the whole
        // subtree.
        deleteFile(path, true, deleteChildren);
    }

    /** Deletes a file, or possibly a directory, from database.
     * @throws IOException */
    protected void deleteFile(String path, boolean isDir, boolean deleteChildren) throws IOException {
        // The cached entry is removed and the parent's time updated during the walk, before the
        // database delete runs; a later load() rebuilds the tree from the stored rows.
        path = FilesBase.checkPath(path);
        ensureLoaded();

        ContentDirectoryInfo CD = contentRootDirInfo;
        ContentFileInfo CF;
        // First make sure that all dirs except the last in path contain correct value.
        // Also descend until correct directory.
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            CF = CD.getChild(st.nextToken());
            if (CF == null)
                throw new FileNotFoundException("'" + path + "' not found in " + contentId);
            // For the last token, the entry's kind must match isDir: deleteFile(path) rejects a
            // directory and deleteDirectory rejects a file, both with FileNotFoundException.
            if (!st.hasMoreTokens()) { // Last
                if (CF.isDirectory() != isDir) {
                    throw new FileNotFoundException("'" + CF.getPath() + "' is not a " + (isDir ? "directory" : "file") + " in " + contentId);
                }
                if (isDir && !deleteChildren) {
                    // Check that dir is empty
                    ContentDirectoryInfo thisDir = (ContentDirectoryInfo) CF;
                    if (thisDir.children().hasNext())
                        throw new IOException("directory '" + path + "' is not empty in " + contentId);
                }
                // The parent's time is set to the current whole second before the entry is
                // detached from it.
                updateDirectory(CD, (int) (System.currentTimeMillis() / 1000));
                CD.removeChild(CF.getName());
            } else { // Not last
                if (!CF.isDirectory())
                    throw new FileNotFoundException("'" + CF.getPath() + "' is not a directory in " + contentId);
            }
            // After the last token, CD moves into the removed directory itself, so the batch below
            // can still walk its subtree through CD. When a file is deleted, CD stays at its
            // parent.
            if (CF.isDirectory())
                CD = (ContentDirectoryInfo) CF;
        }

        // Delete dir/file in database.
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            logger.logp(Level.FINE, CLASS, "deleteFile", DELETE_SQL);
            con = dataSource.getConnection();
            stmt = con.prepareStatement(DELETE_SQL);
            int major = contentId.getMajor();
            int minor = contentId.getMinor();
            int version = contentId.getVersion();
            stmt.setInt(1, major);
            stmt.setInt(2, minor);
            stmt.setInt(3, version);
            stmt.setString(4, JDBCUtil.encodeString(path));
            // With deleteChildren, the batch holds the path itself plus one delete per descendant,
            // directories included. Example: deleting "a" that holds "a/x" and "a/b/y" queues "a",
            // then "a/x", "a/b" and "a/b/y" in some order, so numberOfFiles is 4.
            if (deleteChildren) {
                // addBatch captures the parameters set above, so the helper can overwrite them for
                // each child.
                stmt.addBatch();
                int numberOfFiles = 1 + addChildPathsRecursiveToBatch(CD, stmt, major, minor, version);
                JDBCUtil.executeBatch(stmt, numberOfFiles, false);
            } else {
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            String message = "Exception while deleting file from " + contentId;
            logger.logp(Level.SEVERE, CLASS, "deleteFile", message, e);
            IOException ioe = new IOException(message);
            ioe.initCause(JDBCUtil.safeEjbOrDeadlockException(con, e));
            throw ioe;
        } finally {
            JDBCUtil.close(con, stmt);
        }
    }

    /** Adds a delete of every file below <em>parentDir</em> to the batch and returns the number added. */
    private int addChildPathsRecursiveToBatch(ContentDirectoryInfo parentDir, PreparedStatement stmt, int major, int minor, int version) throws SQLException {
        // The content id is set again for every child because the statement is shared with the
        // caller's batch. Recursion is depth-first, and the returned count covers every
        // descendant, not only direct children.
        int numberOfFiles = 0;
        for (Iterator i = parentDir.children(); i.hasNext();) {
            ContentFileInfo fileInfo = (ContentFileInfo) i.next();
            stmt.setInt(1, major);
            stmt.setInt(2, minor);
            stmt.setInt(3, version);
            stmt.setString(4, JDBCUtil.encodeString(fileInfo.getPath()));
            stmt.addBatch();
            numberOfFiles++;
            if (fileInfo.isDirectory()) {
                numberOfFiles +=
                    addChildPathsRecursiveToBatch(
                        (ContentDirectoryInfo) fileInfo, stmt, major, minor, version);
            }
        }
        return numberOfFiles;
    }


    /* (non-Javadoc)
       @see Files#importFile(java.lang.String, com.dorvavia.ejb.rmi.RemoteInputStream)
    */
    public void importFile(String path, RemoteInputStream data) throws IOException {
        // The remote stream is wrapped and fully buffered by InputStreamWithSize before the
        // database is touched, since binding needs the byte length.
        importFile(path, new InputStreamWithSize(new RemoteInputStreamWrap(data)));
    }

    /* (non-Javadoc)
       @see Files#importFile(java.lang.String, byte[])
    */
    public void importFile(String path, byte[] data) throws IOException {
        // ByteArrayInputStream reads straight from the given array, and the size is the array
        // length.
        importFile(path, new InputStreamWithSize(data));
    }

    /** Imports a file and puts it in database.
     * @throws IOException */
    protected void importFile(String path, InputStreamWithSize data) throws IOException {
        // The outer try makes sure data.close() runs on every exit, which also deletes any
        // temporary file the buffer created.
        try {
            path = FilesBase.checkPath(path);
            ensureLoaded();

            boolean exists = false;
            ContentFileInfo CF;
            ContentDirectoryInfo CD = contentRootDirInfo;
            StringTokenizer st = new StringTokenizer(path, "/");
            // After the loop, token holds the last path component and becomes the new file's name.
            // Every earlier component must already exist as a directory, because import creates no
            // directories.
            String token = "";
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                CF = CD.getChild(token);
                if (st.hasMoreTokens()) { // token[i] i=0 .. n-1
                    if (CF != null) {
                        if (CF.isDirectory()) {
                            CD = (ContentDirectoryInfo) CF;
                        } else { // File exists in path
                            throw new IOException("'" + CF.getPath() + "' is not a directory in " + contentId);
                        }
                    } else { // Directory in path does not exist
                        String missingDir = CD.getPath();
                        if ((missingDir != null) && !missingDir.equals("")) {
                            missingDir = missingDir + "/" + token;
                        } else {
                            missingDir = token;
                        }
                        throw new FileNotFoundException("directory '" + missingDir + "' not found in " + contentId);
                    }
                } else { // token=token[n] == shortFileName
                    if (CF != null) {
                        if (CF.isDirectory()) { // Directory exists in path
                            throw new IOException("'" + CF.getPath() + "' is a directory in " + contentId);
                        } else { // File exists
                            // Makes the save an UPDATE of the existing row instead of an INSERT.
                            exists = true;
                        }
                    }
                }
            }

            // Whole seconds, as in createDirectory; the node below gets the same value times 1000.
            int lastmodified = (int) (System.currentTimeMillis() / 1000);
            Connection con = null;
            PreparedStatement stmt = null;
            try {
                con = dataSource.getConnection();
                String encodedPath = JDBCUtil.encodeString(path);
                // The size is taken before binding because setBlobData needs it as the declared
                // length, and the cached node records it.
                int size = data.size();
                // Save file to database.
                if (exists) { // update
                    logger.logp(Level.FINE, CLASS, "importFile", UPDATE_SQL);
                    stmt = con.prepareStatement(UPDATE_SQL);
                    // For UPDATE the data is parameter 1, the time parameter 2 and the row key
                    // parameters 3 to 6. For INSERT the key comes first (1 to 4), then the data
                    // (5) and the time (6).
                    setBlobData(stmt,1,data, con, size);

                    stmt.setInt(2, lastmodified);
                    stmt.setInt(3, contentId.getMajor());
                    stmt.setInt(4, contentId.getMinor());
                    stmt.setInt(5, contentId.getVersion());
                    stmt.setString(6, encodedPath);
                } else { // insert
                    logger.logp(Level.FINE, CLASS, "importFile", INSERT_SQL);
                    stmt = con.prepareStatement(INSERT_SQL);
                    stmt.setInt(1, contentId.getMajor());
                    stmt.setInt(2, contentId.getMinor());
                    stmt.setInt(3, contentId.getVersion());
                    stmt.setString(4, encodedPath);
                    setBlobData(stmt,5,data, con, size);

                    stmt.setInt(6, lastmodified);
                }
                stmt.executeUpdate();
                // Only after the row is written are the parent's time and the cached node updated.
                // addChild replaces any earlier node with the same name, which covers overwriting
                // an existing file.
                updateDirectory(CD, lastmodified);
                CF = new ContentFileInfo(CD.getPath(),
                    token,
                    null,
                    false,
                    ((long) lastmodified) * 1000,
                    size
                );
                CD.addChild(CF);
            } catch (SQLException e) {
                String message = "Exception while importing file into " + contentId;
                logger.logp(Level.SEVERE, CLASS, "importFile", message, e);
                IOException ioe = new IOException(message);
                ioe.initCause(JDBCUtil.safeEjbOrDeadlockException(con, e));
                throw ioe;
            } finally {
                JDBCUtil.close(con, stmt);
            }
        } finally {
            data.close();
        }
    }

    /**
     * On PostgreSQL the stream is wrapped in a SimpleBlob. Elsewhere, zero-length data is bound as
     * an empty byte array, except on Oracle, where it is refused with EOFException. Because that
     * is an IOException, importFile lets it pass through its SQLException handler. Any other size
     * is streamed with the known length. Example: a 0-byte import on Oracle fails before
     * executeUpdate, and the temporary data is still closed by importFile.
     */
    private void setBlobData(PreparedStatement stmt,int index,  InputStreamWithSize is,  Connection con, int byteLength) throws SQLException, EOFException{
        
        if (JDBCUtil.isPostgreSQL(con)){
            // On PostgreSQL the data is passed through our own Blob implementation
            Blob blob = new SimpleBlob(is);
            stmt.setBlob(index, blob);
        }else if (byteLength == 0){
            if (JDBCUtil.isOracle(con))
                throw new EOFException("Can not store 0 byte files in Oracle DB");            
            else    
                stmt.setBytes(index, new byte[0]);
        }
        else{
            stmt.setBinaryStream(index, is, byteLength);
        }
    }
    
    /* (non-Javadoc)
       @see Files#exportFile(java.lang.String, com.dorvavia.ejb.rmi.RemoteOutputStream)
    */
    public void exportFile(String path, RemoteOutputStream data) throws IOException {
        // Adapts the remote stream to an OutputStream and reuses the shared export.
        exportFile(path, new RemoteOutputStreamWrap(data));
    }

    /* (non-Javadoc)
       @see Files#exportFile(java.lang.String)
    */
    public byte[] exportFile(String path) throws IOException {
        // Collects the whole file in memory and returns it as one array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        exportFile(path, baos);
        baos.flush();
        return baos.toByteArray();
    }

    /** Exports a file from database and puts it in <em>outputstream</em>.
     * @throws IOException */
    protected void exportFile(String path, OutputStream data) throws IOException {
        // The data is read straight from the database, not from the cached tree, but ensureLoaded
        // still runs, so a load failure surfaces here too. A missing row throws
        // FileNotFoundException, and a row with null data is reported as a directory.
        path = FilesBase.checkPath(path);
        ensureLoaded();

        try {
            Connection con = dataSource.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                logger.logp(Level.FINE, CLASS, "exportFile", SELECT_FILE_SQL);
                stmt = con.prepareStatement(SELECT_FILE_SQL);
                stmt.setInt(1, contentId.getMajor());
                stmt.setInt(2, contentId.getMinor());
                stmt.setInt(3, contentId.getVersion());
                stmt.setString(4, JDBCUtil.encodeString(path));
                rs = stmt.executeQuery();
                if (rs.next()) {
                    int blobType = getBlobType(con);
                    InputStream inStream = null;
                    switch (blobType) {
                    case JDBCUtil.BLOBTYPE_BLOB:
                        Blob blobdata = rs.getBlob(1);
                        if (blobdata != null) 
                            inStream = blobdata.getBinaryStream();

                        break;
                    default:
                        throw new SQLException("BUG: DB not supported yet!");
                    }
                    if (inStream == null)
                        throw new IOException("'" + path + "' is a directory in " + contentId);

                    // Copies in 8192-byte chunks until read returns 0 or -1. The caller's output
                    // stream is left open.
                    byte[] buf = new byte[8192];
                    int bytes = 0;
                    while ((bytes = inStream.read(buf)) > 0)
                        data.write(buf, 0, bytes);
                } else {
                    throw new FileNotFoundException("'" + path + "' not found in " + contentId);
                }
            } finally {
                JDBCUtil.close(con, stmt, rs);
            }
        } catch (SQLException e) { // DB connection errors.
            String message = "Exception while exporting file from " + contentId;
            logger.logp(Level.SEVERE, CLASS, "exportFile", message, e);
            IOException ioe = new IOException(message);
            ioe.initCause(SqlExceptionHandler.convertSqlExceptionToEjbExceptionAndLogWarning(e));
            throw ioe;
        }
    }


    /* (non-Javadoc)
       @see Files#deleteFile(java.lang.String)
    */
    public void deleteFile(String path) throws IOException {
        // Passing false for isDir makes the call refuse directories; no children are touched.
        deleteFile(path, false, false);
    }

    /** Reads the directory structure of {@link #contentId} from database and loads it into this object.
     * @throws SQLException */
    protected void loadThisJDBC() throws SQLException {
        // Builds a fresh tree with an empty-named root and adds one node per row of path, data
        // length and lastmodified. The statement is chosen per database because the length
        // expression differs, with the HSQL text written inline. Adding a node needs its parent
        // directory to be in the tree already. In the HSQL statement, ORDER BY path puts each
        // prefix such as "a" before "a/b".
        logger.entering(CLASS, "loadThisJDBC");
        try {
            Connection con = dataSource.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                boolean isHSQL = JDBCUtil.isHSQL(con);
                boolean isPostgreSQL = JDBCUtil.isPostgreSQL(con);
                String sql = SELECT_ALL_FILEINFOS_SQL;
                if (JDBCUtil.isMsSqlServer(con)) {
                    sql = SELECT_ALL_FILEINFOS_MSSQL;
                } else if (isPostgreSQL) {
                    sql = SELECT_ALL_FILEINFOS_POSTGRESSQL;
                } else if (isHSQL) {
                    sql = "SELECT path,OCTET_LENGTH(filedata),lastmodified FROM contentfile WHERE major=? AND minor=? AND version=? ORDER BY path";
                }
                logger.logp(Level.FINE, CLASS, "loadThisJDBC", sql);
                stmt = con.prepareStatement(sql);
                stmt.setInt(1, contentId.getMajor());
                stmt.setInt(2, contentId.getMinor());
                stmt.setInt(3, contentId.getVersion());
                rs = stmt.executeQuery();
                // Add files to the internal file database.
                String path, dir, name;
                long size, lastmodified;
                // Start with root directory
                ContentFileInfo file;
                // The root starts at time 0 and is raised below to the newest top-level entry's
                // time.
                this.contentRootDirInfo = new ContentDirectoryInfo(null, "", 0);
                while (rs.next()) {
                    path = rs.getString(1);
                    path = JDBCUtil.decodeString(path);
                    if (path == null)
                        path = "";
                    // On PostgreSQL the query returns the data itself, so the size is the Blob's
                    // length; elsewhere column 2 is already a numeric length. A null in either
                    // case gives -1, which marks a directory.
                    if (isPostgreSQL) {
                        Blob b = rs.getBlob(2);
                        size = (b != null) ? b.length() : -1;
                    } else {
                        size = rs.getLong(2);

                        if (rs.wasNull())
                            size = -1;
                    }
                    // Stored seconds become milliseconds, e.g. 5 becomes 5000.
                    lastmodified = ((long) rs.getInt(3)) * 1000;

                    // Add this file to the files handler.
                    ContentDirectoryInfo parent = contentRootDirInfo;
                    StringTokenizer st = new StringTokenizer(path, "/");

                    // Get directory "parent" of this file.
                    name = ""; // Catch paths corrupt with no tokens at all.
                    while (st.hasMoreTokens()) {
                        name = st.nextToken();
                        if (st.hasMoreTokens()) { // All but last
                            // Intermediate components are looked up in the tree built so far and
                            // cast to directories.
                            file = parent.getChild(name);
                            parent = (ContentDirectoryInfo) file;
                        } // else last, shortFileName := name
                    }

                    dir = parent.getPath(); // path to parent w/o terminating /

                    // Example: a row "a/b.txt" with length 12 becomes a file node "b.txt" of size
                    // 12 under "a", and a row "a/c" with null data becomes a directory node "c".
                    if (size == -1) { // Dir
                        file = new ContentDirectoryInfo(dir, name, lastmodified);
                    } else { // File
                        file = new ContentFileInfo(dir, name, null, false, lastmodified, size);
                    }

                    parent.addChild(file);

                    // Only entries directly under the root raise the root's time; nested entries
                    // do not propagate upward.
                    if (parent.equals(contentRootDirInfo) && (lastmodified > parent.getLastModified()))
                        parent.setLastModified(lastmodified);
                } // While
            } catch (SQLException e) {
                throw JDBCUtil.safeEjbOrDeadlockException(con, e);
            } finally {
                JDBCUtil.close(con, stmt, rs);
            }
        } finally {
            logger.exiting(CLASS, "loadThisJDBC");
        }
    }

    /** Determines the type of BLOB fields. */
    protected int getBlobType(Connection con) throws SQLException {
        // -1 means not yet detected. The type found on the first connection is reused for every
        // later call on this object.
        if (this.blobType == -1) {
            this.blobType = JDBCUtil.getBlobType(con);
        }
        return blobType;
    }


    /* (non-Javadoc)
       @see Files#close()
    */
    public void close() {
	// Nothing to do since this implementation has immediate store.
    }

    /** Internal class for input streams of files. */
    protected class InputStreamWithSize extends InputStream {
        /**
         * BUFSIZE is the copy chunk size. IN_MEMORY_LIMIT of 100 * 1024 = 102400 bytes decides
         * between a memory buffer and a temporary file.
         */
        protected final static int BUFSIZE = 8192;
        protected final static int IN_MEMORY_LIMIT = 100 * 1024; // less than this will be run in memory

        /**
         * The buffered length, capped at Integer.MAX_VALUE, because the JDBC binding used by
         * setBlobData takes an int length.
         */
        private int size;
        private InputStream internalStream;
        /**
         * Non-null only when the data was spooled to disk; close() deletes it.
         */
        private File temporaryFile;

        /**
         * The choice uses stream.available(), which estimates the bytes readable without blocking
         * rather than the total length, so a stream reporting 0 is read into memory whatever its
         * real size. Example: available() of 200000 spools to a temporary file, while 50000 stays
         * in memory. Both branches read the source to its end and leave it open.
         */
        public InputStreamWithSize(InputStream stream) throws IOException {
            // read input. if length > threshold a temporary file will contain all data
            if (stream.available() <= IN_MEMORY_LIMIT) { // read directly to memory
                long copiedSize = 0;
                ByteArrayOutputStream bAOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFSIZE];
                int n;
                // Continues on a 0 return and stops only at -1, the end of the stream.
                while ((n = stream.read(buffer, 0, BUFSIZE)) >= 0) {
                    bAOutputStream.write(buffer, 0, n);
                    copiedSize += n;
                }
                bAOutputStream.flush();
                size = (copiedSize > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) copiedSize;
                internalStream = new ByteArrayInputStream(bAOutputStream.toByteArray());
                temporaryFile = null;
            } else {
                temporaryFile = File.createTempFile("BlobFile", ".tmp");
                OutputStream tmpOutputStream = new FileOutputStream(temporaryFile);
                try {
                    byte[] buffer = new byte[BUFSIZE];
                    int n;
                    while ((n = stream.read(buffer, 0, BUFSIZE)) >= 0) {
                        tmpOutputStream.write(buffer, 0, n);
                    }
                    tmpOutputStream.flush();
                } catch (IOException e) {
                    // On a copy failure the partial file is closed and deleted before the error is
                    // rethrown, so no temporary file is left behind.
                    tmpOutputStream.close();
                    temporaryFile.delete();
                    throw e;
                }
                tmpOutputStream.close();
                // The length is taken from the file after its stream is closed, so every written
                // byte is counted.
                long copiedSize = temporaryFile.length();
                size = (copiedSize > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) copiedSize;
                internalStream = new BufferedInputStream(new FileInputStream(temporaryFile));
            }
        }
        /**
         * Wraps the array with no buffering step; size is its length.
         */
        public InputStreamWithSize(byte[] bytes) throws IOException {
            // wrap bytes as internal stream
            size = bytes.length;
            internalStream = new ByteArrayInputStream(bytes);
            temporaryFile = null;
        }

        /**
         * The reading methods delegate to the internal stream; mark and reset are not overridden,
         * so markSupported stays false as in InputStream.
         */
        public int read() throws IOException {
            return internalStream.read();
        }
        public int read(byte b[], int off, int len) throws IOException {
            return internalStream.read(b, off, len);
        }
        public long skip(long n) throws IOException {
            return internalStream.skip(n);
        }
        public int available() throws IOException {
            return internalStream.available();
        }
        /**
         * The temporary file is deleted after the stream reading it is closed.
         */
        public void close() throws IOException {
            internalStream.close();
            if (temporaryFile != null)
                temporaryFile.delete();
        }
        /**
         * setBlobData uses this as the declared length of the bound data.
         */
        public int size() {
            return size;
        }

    }
    /** Internal class for directories with children. */
    protected class ContentDirectoryInfo extends ContentFileInfo {
        /**
         * Shadows the outer CLASS so this class's log entries name it as their source.
         */
        private final String CLASS = BlobFiles.CLASS+"$"+"ContentDirectoryInfo";
        /**
         * Children keyed by name; adding a child with an existing name replaces it, and iteration
         * order is unspecified.
         */
        private HashMap children;
        /**
         * The superclass also receives the initial time, but getLastModified is overridden to
         * return this field, which setLastModified changes.
         */
        private long modifiableLastModified;

        public ContentDirectoryInfo(String path, String name, long lastModified) {
            super(path, name, null, true, lastModified, 0);
            this.children = new HashMap();
            this.modifiableLastModified = lastModified;
        }

        /** @return the child with name <em>childName</em> or null if it does not exist. */
        public ContentFileInfo getChild(String childName) {
            // Callers that walk paths treat a null return as not found.
            return (ContentFileInfo) children.get(childName);
        }

        /** Removes a child with <em>childName</em> from this directory structure. **/
        public ContentFileInfo removeChild(String childName) {
            // The isLoggable check means the message string is built only when FINE logging is
            // enabled.
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS, "removeChild", "Removing '"+childName+"' from '"+getPath()+"' in "+contentId);
            return (ContentFileInfo) children.remove(childName);
        }

        /** Adds a child to this directory structure. **/
        public void addChild(ContentFileInfo child) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS, "addChild", "Adding '"+child.getName()+"' to '"+getPath()+"' in "+contentId);
            // Replaces any earlier child with the same name, which importFile relies on when
            // overwriting a file.
            children.put(child.getName(), child);
        }

        /** @return an iterator all children. */
        public Iterator children() {
            // Iterates over the live values of the children map.
            return children.values().iterator();
        }
       
        /**
         * Returns the changeable time, so updates made through setLastModified are what callers
         * see.
         */
        public long getLastModified() {
            return this.modifiableLastModified;
        }
        
        /**
         * Changes only the cached time; updateDirectory writes the database row.
         */
        public void setLastModified(long lastModified) {            
            this.modifiableLastModified = lastModified;
        
        }


    }




}
