/*
 * Adapts a remote byte source to the standard InputStream API so ordinary stream code can consume
 * it. Each read, skip, available and close call is forwarded to the remote object, and any
 * RemoteException is rethrown as an IOException that keeps only the exception's text. A null array
 * from the remote read marks end of stream. Otherwise the wrapper keeps a running count of
 * delivered bytes, which callers can query after reading.
 */
package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * A little java.io.InputStream wrapper on the RemoteInputStream remote EJBObject.
 * Does not implement mark/reset, returns false on markSupported.
 */
public class RemoteInputStreamWrap extends InputStream
{
    private RemoteInputStream remoteIn;
    /**
     * Counts only bytes returned by the two read methods; bytes passed over by skip are not added.
     */
    private long bytesRead = 0;

    public RemoteInputStreamWrap(RemoteInputStream remoteIn)
    {
        this.remoteIn = remoteIn;
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException
    {
        try
        {
            byte[] bytes = remoteIn.read(1);
            // A null array is the end-of-stream signal from the remote side, mapped to the -1 that
            // InputStream callers expect.
            if (bytes == null)
            {
                return -1;
            }
            else
            {
                bytesRead++;
                // Masking turns the signed byte into 0..255, so a byte 0xFF reads as 255 and not
                // as -1, which callers would take for end of stream.
                return bytes[0] & 0xff;
            }
        }
        catch (RemoteException e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        try
        {
            // The remote side may hand back fewer than len bytes, so the count returned and added
            // is the received array's length, not len.
            byte[] bytes = remoteIn.read(len);
            if (bytes == null)
            {
                return -1;
            }
            else
            {
                bytesRead += bytes.length;
                System.arraycopy(bytes, 0, b, off, bytes.length);
                return bytes.length;
            }
        }
        catch (RemoteException e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException
    {
        try
        {
            return remoteIn.skip(n);
        }
        catch (RemoteException e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
    {
        try
        {
            return remoteIn.available();
        }
        catch (RemoteException e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException
    {
        try
        {
            remoteIn.close();
        }
        catch (RemoteException e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * Returns the number of bytes read from this stream.
     */
    public long getBytesRead()
    {
        return bytesRead;
    }

}
