/*
 * Tests how contents store files, both through the service with content URIs and through a content
 * bean with relative paths. It covers upload, listing, export, deletion, copying into new versions
 * and removal of versions. The class runs once per storage mode: start points the file root at a
 * fresh temporary folder and sets the storage mode before building and installing the container,
 * and stop closes the container and restores both settings. Tests create locked contents with
 * newContent, work on them through the content bean, and check the results with paths for
 * listings, expect for refused calls, and onDisk or direct SQL for where the bytes ended up.
 */
package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.EjbTestSupport;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.user.server.Caller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** The files of a content, run once with files on disk and once with files in database BLOBs. */
@RunWith(Parameterized.class)
public class FilesTest
{
    /**
     * The parameter shows in each test's name, so a failure reports which storage mode it came
     * from.
     */
    @Parameters(name = "blobs={0}")
    public static Object[] storages()
    {
        return new Object[] {false, true};
    }

    /**
     * A new folder for each test, deleted after it, so the files of one run do not reach the next.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private final boolean blobs;
    /**
     * The file root property as it was before start, put back in stop; it may be null when it was
     * not set.
     */
    private String savedRoot;
    private EjbTestSupport ejb;
    private CMServerLocal cm;
    private CMServiceLocal service;
    private Caller admin;
    private CMSubject subject;
    /**
     * Major number of the Article type, looked up by name in start.
     */
    private int article;

    public FilesTest(boolean blobs)
    {
        this.blobs = blobs;
    }

    @Before
    public void start() throws Exception
    {
        savedRoot = System.getProperty("dorvavia.ejb-configuration.fileDataLayerRootDir");
        // Both settings are made before the container below is built and installed; the storage
        // flag follows the test parameter.
        EjbTestSupport.configure("fileDataLayerRootDir", root.getRoot().getPath());
        EjbTestSupport.configure("useBlobsForFileStorage", String.valueOf(blobs));
        ejb = new EjbTestSupport();
        ejb.install();
        admin = ejb.users().login("sysadmin", "sysadmin");
        subject = EjbTestSupport.subject(admin);
        cm = ejb.home("CMServer", CMServerLocalHome.class).create();
        service = ejb.home("CMService", CMServiceLocalHome.class).create();
        article = cm.getMajorByName("Article");
    }

    @After
    public void stop() throws Exception
    {
        // The container is closed before the settings are reset: null clears the storage flag, and
        // the saved root is put back even when it was null.
        ejb.close();
        EjbTestSupport.configure("useBlobsForFileStorage", null);
        EjbTestSupport.configure("fileDataLayerRootDir", savedRoot);
    }

    private VersionedContentId newContent() throws Exception
    {
        // No source content is given, so the new content starts with no files, locked by the
        // administrator and open for changes.
        return cm.createLockedContent(new VersionedContentId(article, -2, -999), null, null, admin);
    }

    private File onDisk(VersionedContentId id, String path)
    {
        // Disk layout fs/major/minor/version/path under the temporary root: major 1, minor 5,
        // version 1 and path a.txt give root/fs/1/5/1/a.txt. The path must be passed already
        // encoded, as filesLandOnDiskOrInTheDatabase does.
        return new File(root.getRoot(), "fs/" + id.getMajor() + "/" + id.getMinor() + "/" + id.getVersion() + "/" + path);
    }

    /** Each listed path, "/" after a directory and ":size" after a file. */
    private static List<String> paths(ContentFileInfo[] infos)
    {
        List<String> paths = new ArrayList<String>();
        for (ContentFileInfo info : infos) {
            // A one-byte file a.txt becomes a.txt:1 and a directory sub becomes sub/, so a change
            // in size also changes the comparison.
            paths.add(info.getPath() + (info.isDirectory() ? "/" : ":" + info.getSize()));
        }
        // Sorted so the assertions do not depend on the order in which the store lists entries.
        Collections.sort(paths);
        return paths;
    }

    /**
     * Lets a lambda throw checked exceptions such as IOException, which Runnable cannot.
     */
    interface Call
    {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws exactly the given class: a subclass fails the class
     * comparison, so expecting IOException rejects a FileNotFoundException. The AssertionError
     * from fail is an Error, not an Exception, so it passes through the catch instead of being
     * swallowed.
     */
    private static void expect(Class<? extends Exception> type, Call call) throws Exception
    {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void uploadReadAndRemoveThroughTheService() throws Exception
    {
        RealContentId id = service.createNewContent(article, -1, -1, true, 0, subject);
        // Service paths start with the content as /major.minor.commitId, for example /1.7.1 for
        // major 1, minor 7, commit 1; the rest is the path inside the content.
        String dir = "/" + id.getMajor() + "." + id.getMinor() + "." + id.getCommitId();
        byte[] data = "Hello, files".getBytes("UTF-8");

        // The upload succeeds although docs/x was never created, unlike importFile on a content
        // bean, which refuses a missing parent.
        String uri = service.uploadFile("content", null, dir + "/docs/x/a.txt", data, "text/plain", subject).getURI();
        assertEquals("content:" + dir + "/docs/x/a.txt", uri);
        FileInfo info = service.getFileInfo(uri, subject);
        assertEquals(data.length, info.getLength());
        assertEquals("text/plain", info.getMimeType());
        service.uploadFile("content", null, dir + "/b.bin", new byte[3], null, subject);
        // Results come back in the order of the URIs given; a missing file and a content with
        // minor 999, which the test never created, each leave null in their slot instead of
        // throwing.
        FileInfo[] infos = service.getFileInfos(new String[] {"content:" + dir + "/b.bin", uri, "content:" + dir + "/none",
                                                              "content:/" + article + ".999.1/a.txt"}, subject);
        assertEquals(3, infos[0].getLength());
        assertEquals(uri, infos[1].getURI());
        assertNull(infos[2]);
        assertNull(infos[3]);
        assertArrayEquals(data, service.getFile(uri, subject));

        // removeFile returns the info of the file it removed; after that getFile gives null and a
        // second removal throws.
        assertEquals(data.length, service.removeFile(uri, subject).getLength());
        assertNull(service.getFile(uri, subject));
        expect(CMSNotFoundException.class, () -> service.removeFile(uri, subject));
    }

    @Test
    public void importListExportDeleteAndCarryIntoNewVersions() throws Exception
    {
        VersionedContentId id = newContent();
        ContentLocal content = cm.getContent(id);
        content.importFile("a.txt", "A".getBytes(), "text/plain", admin);
        content.createDirectory("sub", false, admin);
        content.importFile("sub/b ä.txt", "BB".getBytes(), null, admin);
        content.importFile("gone.txt", "G".getBytes(), null, admin);
        content.deleteFile("gone.txt", admin);

        // A deleted file is not listed, only the top level shows without the recursive flag, and
        // both "" and "/" name the root.
        assertEquals(Arrays.asList("a.txt:1", "sub/"), paths(content.listFiles("", false, admin)));
        assertEquals(Arrays.asList("a.txt:1", "sub/", "sub/b ä.txt:2"), paths(content.listFiles("/", true, admin)));
        assertEquals("text/plain", content.getFileInfo("a.txt", admin).getMimeType());
        assertArrayEquals("BB".getBytes(), content.exportFile("sub/b ä.txt", admin));
        content.commit(admin);

        // The next version is created from id, so it starts with the same files, the non-ASCII
        // name included.
        VersionedContentId v2 = cm.createLockedContent(new VersionedContentId(id.getContentId(), -999), id, null, admin);
        ContentLocal next = cm.getContent(v2);
        assertEquals(Arrays.asList("a.txt:1", "sub/", "sub/b ä.txt:2"), paths(next.listFiles("", true, admin)));
        // Overwriting and deleting in v2 leave the files of id untouched, as the exports from id
        // below show.
        next.importFile("a.txt", "AAA".getBytes(), null, admin);
        next.deleteFile("sub/b ä.txt", admin);
        next.commit(admin);

        assertEquals(Arrays.asList("a.txt:3", "sub/"), paths(cm.getContent(v2).listFiles("", true, admin)));
        assertArrayEquals("A".getBytes(), cm.getContent(id).exportFile("a.txt", admin));
        assertArrayEquals("BB".getBytes(), cm.getContent(id).exportFile("sub/b ä.txt", admin));

        // a removed version takes its own files along
        cm.removeContentVersion(id, admin);
        // No contentfile row with the removed version number is left and its file is gone from
        // disk, while v2 still reads its own copy.
        assertEquals(0, ejb.queryLong("SELECT COUNT(*) FROM contentfile WHERE version=" + id.getVersion()));
        assertFalse(onDisk(id, "a.txt").exists());
        assertArrayEquals("AAA".getBytes(), cm.getContent(v2).exportFile("a.txt", admin));
    }

    @Test
    public void aContentCopiedFromAnotherTakesItsFiles() throws Exception
    {
        VersionedContentId id = newContent();
        cm.getContent(id).importFile("a.txt", "A".getBytes(), null, admin);
        cm.getContent(id).commit(admin);

        // Passing id as the source of a different content, not a new version of the same one,
        // still copies its files, and the source keeps its own listing.
        VersionedContentId copy = cm.createLockedContent(new VersionedContentId(article, -2, -999), id, null, admin);
        assertArrayEquals("A".getBytes(), cm.getContent(copy).exportFile("a.txt", admin));
        assertEquals(Arrays.asList("a.txt:1"), paths(cm.getContent(id).listFiles("", true, admin)));
    }

    @Test
    public void filesLandOnDiskOrInTheDatabase() throws Exception
    {
        VersionedContentId id = newContent();
        cm.getContent(id).importFile("x ä.txt", "12345".getBytes(), null, admin);

        // On disk the name is percent-encoded from its UTF-8 bytes: the space becomes %20 and ä
        // becomes %C3%A4; in BLOB mode no such file exists.
        assertEquals(!blobs, onDisk(id, "x%20%C3%A4.txt").isFile());
        // Assumes the new content has a single contentfile row, and reads the byte length of its
        // filedata.
        String sql = "SELECT OCTET_LENGTH(filedata) FROM contentfile WHERE major=" + id.getMajor() + " AND minor=" + id.getMinor();
        // In BLOB mode the column holds the five bytes of content; on disk it holds a reference
        // string instead, 26 bytes in UTF-8 (16 up to the last slash, 4 for x%20, 2 for ä, 4 for
        // .txt).
        assertEquals(blobs ? 5 : "file://dorvavia/x%20ä.txt".getBytes("UTF-8").length, ejb.queryLong(sql));
    }

    @Test
    public void missingAndIllegalPathsAreRefused() throws Exception
    {
        ContentLocal content = cm.getContent(newContent());
        content.createDirectory("dir", false, admin);

        // A missing parent or a missing target gives FileNotFoundException for files and
        // directories alike, including createDirectory without its parent flag.
        expect(FileNotFoundException.class, () -> content.importFile("none/x", new byte[1], null, admin));
        expect(FileNotFoundException.class, () -> content.createDirectory("none/x", false, admin));
        expect(FileNotFoundException.class, () -> content.listFiles("none", false, admin));
        expect(FileNotFoundException.class, () -> content.exportFile("none", admin));
        expect(FileNotFoundException.class, () -> content.getFileInfo("none", admin));
        // These three expect plain IOException, not its FileNotFoundException subclass: reading a
        // directory as a file, overwriting a directory with a file, and a path that climbs above
        // the content root.
        expect(IOException.class, () -> content.exportFile("dir", admin));
        expect(IOException.class, () -> content.importFile("dir", new byte[1], null, admin));
        expect(IOException.class, () -> content.importFile("../x", new byte[1], null, admin));
        // With the flag set to true, the missing parent a is created along with a/b, as the
        // listing shows.
        content.createDirectory("a/b", true, admin);
        assertEquals(Arrays.asList("a/", "a/b/", "dir/"), paths(content.listFiles("", true, admin)));
    }

    @Test
    public void olderLayoutIsReadInPlaceAndCopiedToNewVersions() throws Exception
    {
        // The older layout exists only on disk, so the BLOB run is skipped.
        Assume.assumeFalse(blobs);
        VersionedContentId id = newContent();
        // The older layout has no fs segment, root/major/minor/version/path, and the file is
        // written straight to disk, not through the content.
        File old = new File(root.getRoot(), id.getMajor() + "/" + id.getMinor() + "/" + id.getVersion() + "/old");
        assertTrue(old.mkdirs());
        java.nio.file.Files.write(new File(old, "c.txt").toPath(), "CCC".getBytes());
        ContentLocal content = cm.getContent(id);
        content.importFile("old/d.txt", "D".getBytes(), null, admin);
        // A file in the older layout and an imported one in the same directory are listed
        // together.
        assertEquals(Arrays.asList("old/", "old/c.txt:3", "old/d.txt:1"), paths(content.listFiles("", true, admin)));
        content.commit(admin);

        VersionedContentId v2 = cm.createLockedContent(new VersionedContentId(id.getContentId(), -999), id, null, admin);
        // Deleting the copied file in v2 hides it there, while the older version still exports it.
        cm.getContent(v2).deleteFile("old/c.txt", admin);
        assertEquals(Arrays.asList("old/", "old/d.txt:1"), paths(cm.getContent(v2).listFiles("", true, admin)));
        assertArrayEquals("CCC".getBytes(), cm.getContent(id).exportFile("old/c.txt", admin));
    }
}
