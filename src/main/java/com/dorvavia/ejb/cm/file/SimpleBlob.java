/*
 * Presents a sized input stream as a read-only java.sql.Blob, so stream data can be handed to JDBC
 * code that expects a Blob. Only getBinaryStream, length and free do real work; every other Blob
 * method throws SQLException. The same stream object is returned on each getBinaryStream call,
 * with reset called on it before every call after the first.
 */
package com.dorvavia.ejb.cm.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 *  Implementation of java.sql.Blob that is based on InputStream.
 */
public class SimpleBlob implements Blob
{
    /**
     * False until the first getBinaryStream call, true from then on.
     */
    private boolean streamNeedsReset;
    
    public SimpleBlob(BlobFiles.InputStreamWithSize inputStream)
    {
        _inputStream = inputStream;
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#getBinaryStream()
     */
    public InputStream getBinaryStream() throws SQLException
    {
        if (streamNeedsReset) {
            try
            {
                // The stream may have been read by an earlier caller, so reset is requested before
                // handing out the same object again; an IOException becomes an SQLException
                // without a cause.
                _inputStream.reset();
            }
            catch (IOException e)
            {
                throw new SQLException("Can't reset stream");
            }
        }

        streamNeedsReset = true;
        
        return _inputStream;
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#length()
     */
    public long length() throws SQLException
    {
        // The length comes from the stream's own size, not from counting bytes read.
        return _inputStream.size();
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#getBytes(long,int)
     */
    public byte[] getBytes(long pos, int length) throws SQLException
    {
        throw new SQLException("getBytes() not implemented");
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#position(byte[],long)
     */
    public long position(byte[] pattern, long start) throws SQLException
    {
        throw new SQLException("position() not implemented");
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#position(java.sql.Blob,long)
     */
    public long position(Blob pattern, long start) throws SQLException
    {
        throw new SQLException("position() not implemented");
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#setBinaryStream(long)
     */
    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        throw new SQLException("setBinaryStream() not implemented");
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#setBytes(long,byte[])
     */
    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        throw new SQLException("setBytes() not implemented");
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#setBytes(long,byte[],int,int)
     */
    public int setBytes(long pos, byte[] bytes, int offset, int len)
            throws SQLException
    {
        throw new SQLException("setBytes() not implemented");
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.sql.Blob#truncate(long)
     */
    public void truncate(long len) throws SQLException
    {
        throw new SQLException("truncate() not implemented");
    }

    /**
     * @see java.sql.Blob#free()
     */
    public void free()
    {
        try
        {
            // If close throws, the exception is ignored and the reference is kept, since the
            // assignment below is skipped.
            _inputStream.close();
            _inputStream = null;
        }
        catch (IOException e)
        {
            // Ignore
        }
    }

    /**
     * @see java.sql.Blob#getBinaryStream(long, long)
     */
    public InputStream getBinaryStream(long pos, long length)
            throws SQLException
    {
        SQLException exceptionForPre16 = new SQLException(
                "getBinaryStream(long, long) not implemented");
        // try to create java.sql.SQLFeatureNotSupportedException for 1.6
        try
        {
            // Loads SQLFeatureNotSupportedException by name through the context class loader and
            // throws it with the plain SQLException as its cause.
            Exception exception = (Exception) Thread.currentThread()
                    .getContextClassLoader()
                    .loadClass("java.sql.SQLFeatureNotSupportedException")
                    .newInstance();
            exception.initCause(exceptionForPre16);
            throw exception;
        }
        catch (Exception e)
        {
            // The reflectively created exception is a subclass of SQLException and lands here too;
            // anything else means the class could not be loaded or instantiated, so the plain
            // SQLException is thrown instead.
            if (!(e instanceof SQLException))
            {
                // failed to create java.sql.SQLFeatureNotSupportedException
                // 1.6
                throw exceptionForPre16;
            }

            throw (SQLException) e;
        }
    }

    private BlobFiles.InputStreamWithSize _inputStream;
}
