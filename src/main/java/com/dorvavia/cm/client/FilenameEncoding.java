package com.dorvavia.cm.client;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * How file names are written to a local disk. ASCII keeps ASCII letters, digits, "-", "_", ".", "~"
 * and the path separator "/", and writes every other character as "%XX" escapes of its UTF-8 bytes.
 */
public final class FilenameEncoding {
    public static final FilenameEncoding ASCII = new FilenameEncoding();

    private static final String HEX = "0123456789ABCDEF";

    private FilenameEncoding() {
    }

    /**
     * Encodes a file name or path into a name that is safe on disk.
     */
    public String encode(String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        StringBuffer result = new StringBuffer(bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.~/".indexOf(c) >= 0) {
                result.append((char) c);
            } else {
                result.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
            }
        }

        return result.toString();
    }

    /**
     * Decodes a name written by encode.
     *
     * @throws IllegalArgumentException if encodedName holds a malformed escape.
     */
    public String decode(String encodedName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(encodedName.length());

        for (int i = 0; i < encodedName.length(); i++) {
            char c = encodedName.charAt(i);

            if (c == '%') {
                if (i + 2 >= encodedName.length()) {
                    throw new IllegalArgumentException("Malformed escape in " + encodedName);
                }
                bytes.write(Integer.parseInt(encodedName.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }

        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
