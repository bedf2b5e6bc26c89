package com.dorvavia.ejb.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.ejb.cm.file.FilesBase;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.basic.file.FileServiceLocalDiskRaw;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.StdRealContentId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRulesTest
{
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Test
    public void contentFileUrisParseBack() throws Exception
    {
        IdFactory ids = new StdIdFactory();
        // The doubled leading slash collapses and the space is percent-encoded, giving
        // "content:/1.2.3/docs/a%20b.txt".
        URI uri = ServiceLegacyUtil.createURI(new StdRealContentId(1, 2, 3), "//docs/a b.txt");
        assertEquals("content:/1.2.3/docs/a%20b.txt", uri.toString());

        ContentFileIdentifier file = ServiceLegacyUtil.parseURI(ids, uri);
        assertEquals(new StdRealContentId(1, 2, 3), file.getRealContentId());
        assertEquals("docs/a b.txt", file.getPath());
        // A URI with no path parses to an empty path, not null.
        assertEquals("", ServiceLegacyUtil.parseURI(ids, new URI("content:/1.2.3")).getPath());
        // Each of these gives null: another scheme, an id of only two parts, and a content URI
        // without a leading slash.
        assertNull(ServiceLegacyUtil.parseURI(ids, new URI("file://dorvavia/1.2.3/a")));
        assertNull(ServiceLegacyUtil.parseURI(ids, new URI("content:/1.2/a")));
        assertNull(ServiceLegacyUtil.parseURI(ids, new URI("content:1.2.3/a")));
    }

    @Test
    public void pathsAreNormalizedAndMayNotLeaveTheContent() throws Exception
    {
        // Leading, trailing and doubled slashes are dropped, and null becomes "".
        assertEquals("a/b", FilesBase.checkPath("/a//b/"));
        assertEquals("", FilesBase.checkPath(null));
        // "." and ".." segments are refused with IOException instead of being resolved.
        for (String bad : new String[] {"a/../b", "./a"}) {
            try {
                FilesBase.checkPath(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }

        FileServiceLocalDiskRaw files = new FileServiceLocalDiskRaw(new File(root.getRoot(), "in"), FilenameEncoding.ASCII);
        assertEquals(1, files.uploadFile("file", "h", "a.txt", new ByteArrayInputStream(new byte[1]), null, null).getLength());
        root.newFile("out.txt");
        // out.txt exists one level above the "in" root. Reaching it through ".." must still be
        // refused, whether directly or after entering x.
        for (String bad : new String[] {"file://h/../out.txt", "file://h/x/../../out.txt"}) {
            try {
                files.getFileInfo(bad, null);
                fail(bad);
            } catch (CMSServerException expected) {
            }
        }

        // A trailing slash is dropped, and a bare file name has "" as its parent.
        EJBFileService.Path path = new EJBFileService.Path("/docs/x/a.txt/");
        assertEquals("docs/x", path.getParent());
        assertEquals("docs/x/a.txt", path.getRelativePath());
        assertEquals("", new EJBFileService.Path("a.txt").getParent());
    }
}
