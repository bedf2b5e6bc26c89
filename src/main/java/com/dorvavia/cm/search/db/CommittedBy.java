/*
 * A search leaf that adds no condition itself: transform hands it to the transformer's
 * transformCommittedBy, which returns the expression it stands for.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.user.server.UserId;

/**
 * Versions committed by the given user (null: no condition).
 */
public class CommittedBy extends ContentSearchExpression {
    public UserId committedBy;

    public CommittedBy(UserId committedBy) {
        this.committedBy = committedBy;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformCommittedBy(this);
    }

    public String toString() {
        // Prints null when no user is set.
        return "committedBy(" + (committedBy != null ? committedBy.getPrincipalIdString() : null) + ")";
    }
}
