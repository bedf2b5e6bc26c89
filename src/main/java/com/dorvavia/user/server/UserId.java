package com.dorvavia.user.server;

/**
 * Id of a user. The string form is the id itself (an external id of the
 * user's data content, or a generated id).
 */
public class UserId extends PrincipalId {
    private final String id;

    public UserId(String id) {
        this.id = id;
    }

    public String getPrincipalIdString() {
        return id;
    }
}
