package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;

/**
 * Versions of content: a version number, or a symbolic version (-7 latest,
 * -8 latest committed, -2 any version of a branch, a tag version),
 * optionally on a branch.
 */
public class Version extends ContentSearchExpression {
    public int version;
    /** The branch, -1 when undefined. */
    public int branch = -1;
    public int versionOp = 1;

    public Version(int version) {
        this.version = version;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformVersion(this);
    }

    public String toString() {
        return "version " + operatorToString(versionOp) + " " + version +
            (branch != -1 ? " branch " + branch : "");
    }
}
