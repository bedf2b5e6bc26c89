package com.dorvavia.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil
{
    /**
     * Closes the stream, ignoring null and any failure.
     */
    public static void close(InputStream in)
    {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Copies everything from in to out until the end of in; leaves both open.
     */
    public static void connect(InputStream in, OutputStream out) throws IOException
    {
        // The fixed 8192-byte buffer keeps memory flat whatever the stream size.
        byte[] buffer = new byte[8192];
        int read;
        // Only -1 ends the copy; a read of 0 bytes just loops again.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
