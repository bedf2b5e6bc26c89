/*
 * Every public method resolves its URI through toFile, which decodes the URI's path and joins its
 * non-empty names onto the root, so the same URI always reaches the same file. Upload builds the
 * URI from its parts, writes the file and reports it, and the info methods read size and
 * modification time straight from disk.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps files in a folder on the local disk. A file's URI holds only its path
 * below the root folder (scheme://host/path), so a copy of the folder serves
 * the same URIs. With FilenameEncoding.ASCII, every character of a file name
 * other than letters, digits, '.', '-' and '_' is stored as %XX of its UTF-8 bytes.
 * Subjects are not checked.
 */
public class FileServiceLocalDiskRaw implements FileService {

    private final File _rootDir;

    private final boolean _asciiNames;

    public FileServiceLocalDiskRaw(File rootDir, FilenameEncoding encoding) {
        _rootDir = rootDir;
        // Any other encoding, including null, keeps names unchanged on disk.
        _asciiNames = FilenameEncoding.ASCII.equals(encoding);
    }

    public FileInfo getFileInfo(String uri, CMSubject subject) {
        File file = toFile(uri);

        // Null both when nothing exists there and when the path names a directory.
        return file.isFile() ? createFileInfo(uri, file) : null;
    }

    public InputStream getFile(String uri, CMSubject subject) {
        try {
            return new FileInputStream(toFile(uri));
        } catch (FileNotFoundException e) {
            // FileInputStream fails this way for a directory or an unreadable file too, so all of
            // these read as a missing file.
            return null;
        }
    }

    public FileInfo uploadFile(String scheme, String host, String path, InputStream data, String mimeType,
            CMSubject subject) throws IOException {
        String uri;
        try {
            uri = new URI(scheme, host, path.startsWith("/") ? path : "/" + path, null).toString();
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, "Bad file path " + path + ": " + e.getMessage(), e);
        }

        File file = toFile(uri);
        File dir = file.getParentFile();

        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create directory " + dir);
        }

        OutputStream out = new FileOutputStream(file);
        try {
            StreamUtil.connect(data, out);
        } finally {
            out.close();
        }

        // Read after the stream is closed so the length covers all bytes written.
        return createFileInfo(uri, file);
    }

    public FileInfo removeFile(String uri, CMSubject subject) throws CMSNotFoundException {
        File file = toFile(uri);

        if (!file.isFile()) {
            throw new CMSNotFoundException(40406, "Could not find file " + uri);
        }

        // Taken before deleting, as length and modification time can no longer be read afterwards.
        FileInfo info = createFileInfo(uri, file);

        if (!file.delete()) {
            throw new CMSServerException(50000, "Could not delete file " + file);
        }
        return info;
    }

    private FileInfo createFileInfo(String uri, File file) {
        return new StdFileInfo(uri, null, file.length(), null, -1, file.lastModified(), -1);
    }

    /**
     * The file on disk for the path of the URI, which may not leave the root folder.
     */
    private File toFile(String uri) {
        String path;
        try {
            // getPath returns the decoded path, so escapes like %20 become their characters before
            // splitting.
            path = new URI(uri).getPath();
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, "Bad file URI " + uri + ": " + e.getMessage(), e);
        }

        File file = _rootDir;
        // Leading and doubled slashes give empty names, which are skipped: "/docs//a.txt" splits
        // to "", "docs", "", "a.txt" and resolves to root/docs/a.txt.
        String[] names = path.split("/");

        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("..")) {
                throw new CMSServerException(50000, "Bad file URI " + uri + ": leaves the root folder");
            }
            if (names[i].length() > 0) {
                file = new File(file, _asciiNames ? encode(names[i]) : names[i]);
            }
        }
        return file;
    }

    private static String encode(String name) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);

        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255, so the bytes of non-ASCII characters
            // compare and encode correctly.
            int b = bytes[i] & 0xff;

            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '.'
                    || b == '-' || b == '_') {
                encoded.append((char) b);
            } else {
                // High nibble then low nibble, upper-cased since forDigit returns lowercase; é,
                // UTF-8 C3 A9, becomes %C3%A9 and a space becomes %20.
                encoded.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return encoded.toString();
    }
}
