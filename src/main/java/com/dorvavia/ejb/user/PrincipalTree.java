/*
 * Declares operations on a collection of principal ids: loading it, adding and removing members,
 * direct and recursive membership checks, iterators over all members or groups only, member set
 * views, and a non-group count.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.util.SerializableIterator;

import java.rmi.RemoteException;
import java.util.Set;

public interface PrincipalTree {
    void load() throws Exception;

    boolean add(PrincipalId principalId) throws Exception;

    boolean remove(PrincipalId principalId) throws Exception;

    boolean containsRecursive(PrincipalId principalId) throws RemoteException;

    boolean containsDirect(PrincipalId principalId) throws RemoteException;

    SerializableIterator iterator();

    SerializableIterator groupIterator();

    Set members();

    Set userMembers();

    Set groupMembers();

    int nonGroupSize();
}
