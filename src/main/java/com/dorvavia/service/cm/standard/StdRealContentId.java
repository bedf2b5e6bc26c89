/*
 * Content id with a commit id as a third part. It inherits the ordering from StdContentId: it
 * sorts after the plain id, and among real ids by commit id.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

/**
 * A content version id "major.minor.commitId". The commit id may be negative
 * (symbolic versions).
 */
public class StdRealContentId extends StdContentId implements RealContentId {

    private final long commitId;

    public StdRealContentId(int major, int minor, long commitId) {
        super(major, minor);
        this.commitId = commitId;
    }

    public StdRealContentId(ContentId id, long commitId) {
        // Copies only major and minor, so passing an existing real id replaces its commit id.
        this(id.getMajor(), id.getMinor(), commitId);
    }

    public long getCommitId() {
        return commitId;
    }

    public boolean equals(Object o) {
        // The cast runs only after super.equals has confirmed the exact class, because &&
        // short-circuits.
        return super.equals(o) && commitId == ((StdRealContentId) o).commitId;
    }

    public int hashCode() {
        // Folds the 64-bit commit id into an int the same way Long.hashCode does.
        return super.hashCode() * 31 + (int) (commitId ^ (commitId >>> 32));
    }

    public String toString() {
        return super.toString() + "." + commitId;
    }
}
