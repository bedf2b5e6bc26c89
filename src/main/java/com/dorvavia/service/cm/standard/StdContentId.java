/*
 * Value class for a two-part content id, printed as major.minor. The subclass StdRealContentId
 * adds a commit id, and compareTo handles both kinds, so plain and real ids can share one sorted
 * collection.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

/**
 * A content id "major.minor". Ids sort by major, minor and then version, a
 * content id before its real (versioned) ids.
 */
public class StdContentId implements ContentId, Comparable {

    private final int major;

    private final int minor;

    public StdContentId(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * The argument is cast to ContentId, so any other type throws ClassCastException. Parts are
     * compared as ints, not text, so 1.2 sorts before 1.10.
     */
    public int compareTo(Object o) {
        ContentId other = (ContentId) o;

        if (major != other.getMajor()) {
            return major < other.getMajor() ? -1 : 1;
        }
        if (minor != other.getMinor()) {
            return minor < other.getMinor() ? -1 : 1;
        }

        // When major and minor are equal, a plain id sorts before a real one, and two real ids are
        // ordered by commit id, so 4.5 < 4.5.-1 < 4.5.3.
        boolean real = this instanceof RealContentId;
        boolean otherReal = other instanceof RealContentId;

        if (real != otherReal) {
            return real ? 1 : -1;
        }
        if (real) {
            long commitId = ((RealContentId) this).getCommitId();
            long otherCommitId = ((RealContentId) other).getCommitId();

            if (commitId != otherCommitId) {
                return commitId < otherCommitId ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean equals(Object o) {
        // Requires the exact same class, so a plain id never equals a real id with the same major
        // and minor.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StdContentId other = (StdContentId) o;

        return major == other.major && minor == other.minor;
    }

    public int hashCode() {
        // For example, 3.7 hashes to 3*31+7 = 100.
        return major * 31 + minor;
    }

    public String toString() {
        return major + "." + minor;
    }
}
