/*
 * Local EJB view of one group: its info object, id, name, creation time and first owner. It also
 * offers membership queries, adding and removing members one at a time or as a set, and managing
 * owners. Every method that changes the name, members or owners takes a Caller and may throw
 * PermissionDeniedException or InvalidSessionKeyException.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;

import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJBLocalObject;

public interface GroupLocal extends EJBLocalObject {

    GroupInfo getGroupInfo();
    GroupId getGroupId();

    public String getName();

    public void setName(String name, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    public long getCreationTime();

    public PrincipalId getFirstOwnerId();

    /**
     * Returns an iterator of the group's members or sub-groups.
     */
    public Iterator members();
    /**
     * Returns a raw Iterator, so callers cast each element.
     */
    public Iterator groupMembers();

    public boolean isMember(PrincipalId id);
    public boolean isMemberSpecial(PrincipalId id);

    /**
     * Checks if the id is specified directly as a member or sub-group.
     */
    public boolean isDirectMember(PrincipalId id);

    /**
     * Unlike isDirectMember, this returns a raw Set rather than a boolean.
     */
    public Set isDirectMemberSpecial(PrincipalId id);

    // add member
    public boolean addMember(PrincipalId id, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    /**
     * The bulk form takes a raw Set of ids and returns nothing, while addMember reports its result
     * as a boolean.
     */
    public void addMembers(Set ids, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    // remove member
    public boolean removeMember(PrincipalId id, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Same contract as addMembers: a raw Set of ids and no result, unlike removeMember.
     */
    public void removeMembers(Set ids, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;

    public int numberOfNonGroupMembers();

    // owners
    public Iterator owners();
    boolean isOwner(PrincipalId id);
    public boolean addOwner(PrincipalId id, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;
    public boolean removeOwner(PrincipalId id, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException;
}
