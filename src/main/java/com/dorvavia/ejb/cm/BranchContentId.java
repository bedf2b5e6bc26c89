package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.TagContentId;
import com.dorvavia.cm.VersionedContentId;

/**
 * A variant of a VersionedContentId placing the content in a branch.
 * 
 * Only ids with a version of LATEST, LATEST_COMMITTED, NEW_VERSION or UNDEFINED_VERSION can be created
 * (see constructor).
 */
public class BranchContentId extends VersionedContentId {
    private static final long serialVersionUID = -2514328884465977324L;

    public static final int UNDEFINED_BRANCH = -1;

    final int branch;

    /**
     * Create a new BranchContentId with the specified version. Only LATEST, LATEST_COMMITTED, NEW_VERSION and
     * UNDEFINED_VERSION are valid versions for BranchContentId.
     * 
     * @param major
     *            the major
     * @param minor
     *            the minor
     * @param version
     *            one of the version constants LATEST, LATEST_COMMITTED, NEW_VERSION or UNDEFINED_VERSION
     * @param branch
     *            a non-negative number
     */
    public BranchContentId(int major, int minor, int version, int branch) {
        super(major, minor, version);
        // the version values accepted for a branch id
        switch (version) {
        case NEW_VERSION:
        case LATEST_COMMITTED:
        case LATEST:
        case UNDEFINED_VERSION:
            this.branch = branch;
            // Only negative branches are rejected, so branch 0 is accepted despite the message
            // wording.
            if (branch < 0) {
                throw new IllegalArgumentException("A positive branchId must be specified");
            }
            break;

        // Explicit version numbers end up here, so a branch id never names a concrete version.
        default:
            throw new IllegalArgumentException(
                    "Version must be LATEST, LATEST_COMMITTED, NEW_VERSION or UNDEFINED_VERSION "
                            + "for BranchContentId (was " + versionString(version) + ")");
        }

    }

    /**
     * The same as BranchContentId(contentId.getMajor(), contentId.getMinor(), contentId.getVersion(), branch)
     * except that this constructor fails if contentId is an instance of ExternalContentId.
     */
    public BranchContentId(VersionedContentId contentId, int branch) {
        this(contentId.getMajor(), contentId.getMinor(), contentId.getVersion(), branch);

        // This check runs only after the delegated constructor, so an invalid version or negative
        // branch is reported first.
        if (contentId instanceof ExternalContentId) {
            throw new IllegalArgumentException("Can not add branch to an ExternalContentId");
        }
    }

    /**
     * Returns a TagContentId for this id and its branch.
     */
    public TagContentId encodeAsTagId() {
        return new TagContentId(this, branch);
    }

    public int getBranch() {
        return branch;
    }

    /**
     * Uses getContentIdString, so the printed form includes the branch.
     */
    public String toString() {
        return "BranchContentId(" + getContentIdString() + ")";
    }

    public String getContentIdString() {
        // Appends the branch after a dot, e.g. branch 3 adds ".3" to the versioned id string.
        return super.getContentIdString() + '.' + getBranch();
    }

    public VersionedContentId getOtherVersionId(int version) {
        // Asking for the current version returns this same instance, not a copy.
        if (getVersion() == version) {
            return this;
        }

        switch (version) {
        case NEW_VERSION:
        case LATEST_COMMITTED:
        case LATEST:
        case UNDEFINED_VERSION:
            return new BranchContentId(getMajor(), getMinor(), version, getBranch());

        // Other versions come from the superclass, so the returned id carries no branch.
        default:
            return super.getOtherVersionId(version);
        }
    }
}
