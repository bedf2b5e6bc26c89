package com.dorvavia.user.server;

/**
 * The group that has every principal as member. It has no row in the group
 * tables; its group number is -1 and its string form "group:all".
 */
public final class AllPrincipalsId extends GroupId {
    static final String ALL_PRINCIPALS_STRING = PREFIX + "all";

    public static final AllPrincipalsId ALL_PRINCIPALS_ID = new AllPrincipalsId();

    private AllPrincipalsId() {
        super(-1);
    }

    public String getPrincipalIdString() {
        return ALL_PRINCIPALS_STRING;
    }

    private Object readResolve() {
        return ALL_PRINCIPALS_ID;
    }
}
