/*
 * An immutable, serializable record of one content version: every field is final and set once by
 * the protected constructor, so only subclasses or classes in this package can create one, and the
 * getters return the values unchanged.
 */
package com.dorvavia.cm;

import com.dorvavia.user.server.UserId;

import java.io.Serializable;

/**
 * Describes a version of a content: its number, the branch it was created on, its predecessor, when
 * (ms) and by whom it was committed and approved. A committed time of -1 means not committed.
 */
public class VersionInfo implements Serializable {
    private final int version;

    private final int createdOnBranch;

    private final int previousVersion;

    private final long committed;

    private final long workflowApproved;

    private final UserId createdBy;

    private final UserId committedBy;

    private final UserId approvedBy;

    /**
     * Stores every argument as given, with no checks; committed must be -1 for an uncommitted
     * version, because isCommitted tests only that value.
     */
    protected VersionInfo(int version, int createdOnBranch, int previousVersion, long committed,
            long workflowApproved, UserId createdBy, UserId committedBy, UserId approvedBy) {
        this.version = version;
        this.createdOnBranch = createdOnBranch;
        this.previousVersion = previousVersion;
        this.committed = committed;
        this.workflowApproved = workflowApproved;
        this.createdBy = createdBy;
        this.committedBy = committedBy;
        this.approvedBy = approvedBy;
    }

    public int getVersion() {
        return version;
    }

    public int getCreatedOnBranch() {
        return createdOnBranch;
    }

    public int getPreviousVersion() {
        return previousVersion;
    }

    public long getCommitted() {
        return committed;
    }

    /**
     * Any committed time other than -1 counts as committed, so 0 or another negative time also
     * returns true.
     */
    public boolean isCommitted() {
        return committed != -1;
    }

    public long getWorkflowApproved() {
        return workflowApproved;
    }

    public UserId getCreatedBy() {
        return createdBy;
    }

    public UserId getCommittedBy() {
        return committedBy;
    }

    public UserId getApprovedBy() {
        return approvedBy;
    }

    /**
     * Leaves out workflowApproved, createdBy and approvedBy, so two versions that differ only in
     * those fields print the same.
     */
    public String toString() {
        return "VersionInfo(version=" + version + ", createdOnBranch=" + createdOnBranch
                + ", previousVersion=" + previousVersion + ", committed=" + committed
                + ", committedBy=" + committedBy + ")";
    }
}
