package com.dorvavia.user.server;

/**
 * Id of a group, also the primary key of the Group entity bean. The string
 * form is "group:" followed by the group number.
 */
public class GroupId extends PrincipalId {
    static final String PREFIX = "group:";

    private final int groupId;

    public GroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupIdInt() {
        return groupId;
    }

    public String getPrincipalIdString() {
        return PREFIX + groupId;
    }
}
