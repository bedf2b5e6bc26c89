/*
 * Local EJB view of one access control list. It reads the list's name, creation time, first owner,
 * entries and owners, and checks whether a principal holds a named permission. The methods that
 * change the name, entries or owners take a Caller and may throw PermissionDeniedException or
 * InvalidSessionKeyException.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;

import java.util.Iterator;

import javax.ejb.EJBLocalObject;

public interface AclLocal extends EJBLocalObject {

    AclInfo getAclInfo();

    String getName();

    void setName(String name, Caller caller) throws PermissionDeniedException,
            InvalidSessionKeyException;

    long getCreationTime();

    PrincipalId getFirstOwnerId();

    boolean checkPermission(PrincipalId principalId, String permission);

    /**
     * The raw Iterator does not fix the element type, so callers cast each element themselves.
     */
    Iterator entries();

    AclEntry getEntry(PrincipalId id);

    boolean addEntry(AclEntry entry, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    boolean removeEntry(PrincipalId id, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    Iterator owners();

    boolean isOwner(PrincipalId id);

    boolean addOwner(PrincipalId id, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;

    boolean removeOwner(PrincipalId id, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException;
}
