package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;

/**
 * Versions whose commit time compares to the given time (milliseconds)
 * with the given operator.
 */
public class CommittedTime extends ContentSearchExpression {
    public long committed;
    public int committedOp;

    public CommittedTime(long committed, int committedOp) {
        this.committed = committed;
        this.committedOp = committedOp;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformCommittedTime(this);
    }

    public String toString() {
        return "committed " + operatorToString(committedOp) + " " + committed;
    }
}
