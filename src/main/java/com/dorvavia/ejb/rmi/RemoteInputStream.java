package com.dorvavia.ejb.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remote source of bytes; see {@link RemoteInputStreamWrap}.
 */
public interface RemoteInputStream extends Remote {

    /**
     * @return at least one and at most maxLen bytes, or null at the end of the stream.
     */
    byte[] read(int maxLen) throws RemoteException;

    long skip(long n) throws RemoteException;

    int available() throws RemoteException;

    void close() throws RemoteException;
}
