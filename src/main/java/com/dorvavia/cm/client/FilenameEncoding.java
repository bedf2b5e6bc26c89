package com.dorvavia.cm.client;

/**
 * How a file service names files on a local disk. ASCII: names are escaped into ASCII.
 */
public final class FilenameEncoding {
    public static final FilenameEncoding ASCII = new FilenameEncoding();

    private FilenameEncoding() {
    }
}
