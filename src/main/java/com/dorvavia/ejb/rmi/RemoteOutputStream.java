package com.dorvavia.ejb.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remote sink of bytes; see {@link RemoteOutputStreamWrap}.
 */
public interface RemoteOutputStream extends Remote {

    void write(byte[] bytes) throws RemoteException;

    void flush() throws RemoteException;

    void close() throws RemoteException;
}
