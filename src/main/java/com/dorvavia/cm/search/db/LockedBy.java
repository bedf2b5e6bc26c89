package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.user.server.UserId;

/**
 * Content holding a valid lock, of the given user or (null) of anyone.
 */
public class LockedBy extends ContentSearchExpression {
    public UserId locker;

    public LockedBy(UserId locker) {
        this.locker = locker;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformLockedBy(this);
    }

    public String toString() {
        return "lockedBy(" + (locker != null ? locker.getPrincipalIdString() : "anyone") + ")";
    }
}
