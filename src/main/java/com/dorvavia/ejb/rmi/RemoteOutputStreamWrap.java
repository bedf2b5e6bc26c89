/*
 * Wraps a remote byte sink as an OutputStream: each write turns into one remote write of exactly
 * the bytes asked for, and flush and close pass straight through to the remote side.
 */
package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * A little java.io.OutputStream wrapper on a RemoteOutputStream.
 */
public class RemoteOutputStreamWrap extends OutputStream
{
    private RemoteOutputStream remoteOut;

    public RemoteOutputStreamWrap(RemoteOutputStream remoteOut)
    {
        this.remoteOut = remoteOut;
    }

    /**
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException
    {
        // A single byte still makes a whole remote call, with a one-element array.
        write(new byte[] {(byte) b}, 0, 1);
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Copying the slice means the remote side gets only the len bytes from off onward, not the
        // caller's whole buffer; for off 4 and len 3 it receives b[4], b[5] and b[6].
        byte[] bytes = new byte[len];
        System.arraycopy(b, off, bytes, 0, len);
        try
        {
            remoteOut.write(bytes);
        }
        catch (RemoteException e)
        {
            // Only the text of the remote exception is carried over, not the exception itself as a
            // cause.
            throw new IOException(e.toString());
        }
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException
    {
        try
        {
            remoteOut.flush();
        }
        catch (RemoteException e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException
    {
        try
        {
            remoteOut.close();
        }
        catch (RemoteException e)
        {
            throw new IOException(e.toString());
        }
    }
}
