/*
 * Holds a group's id, name, creation time, first owner and three principal arrays as a fixed,
 * serializable snapshot. The constructor stores the arrays as given, and each array getter returns
 * a fresh shallow copy, so one caller changing its result affects neither the snapshot nor other
 * callers.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;

import java.util.Arrays;

public class GroupInfoImpl implements GroupInfo {
    private final GroupId groupId;
    private final String name;
    private final long creationTime;
    private final PrincipalId firstOwnerId;
    private final PrincipalId[] userMembers;
    private final PrincipalId[] groupMembers;
    private final PrincipalId[] owners;

    /**
     * All three arrays must be non-null because the getters clone them and toString lists them; an
     * empty array means no members of that kind or no owners.
     */
    public GroupInfoImpl(GroupId groupId, String name, long creationTime, PrincipalId firstOwnerId,
                         PrincipalId[] userMembers, PrincipalId[] groupMembers,
                         PrincipalId[] owners) {
        this.groupId = groupId;
        this.name = name;
        this.creationTime = creationTime;
        this.firstOwnerId = firstOwnerId;
        this.userMembers = userMembers;
        this.groupMembers = groupMembers;
        this.owners = owners;
    }

    public GroupId getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public PrincipalId getFirstOwnerId() {
        return firstOwnerId;
    }

    public PrincipalId[] getUserMembers() {
        return userMembers.clone();
    }

    public PrincipalId[] getGroupMembers() {
        return groupMembers.clone();
    }

    public PrincipalId[] getOwners() {
        return owners.clone();
    }

    /**
     * Arrays.asList prints each array's elements in brackets through their own toString.
     */
    public String toString() {
        return "GroupInfo[" + groupId + " '" + name + "' users=" + Arrays.asList(userMembers)
            + " groups=" + Arrays.asList(groupMembers) + " owners=" + Arrays.asList(owners) + "]";
    }
}
