/*
 * Keeps three extra version numbers beside the client-side version record; the constructor takes
 * them with the superclass's own values, and the getters return them unchanged.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.user.server.UserId;

/**
 * The server's VersionInfo: adds the versions of the components, content references and files that
 * the content version uses (rows of the versioninfo table).
 */
public class VersionInfo extends com.dorvavia.cm.VersionInfo {
    private final int componentsVersion;

    private final int contentRefsVersion;

    private final int filesVersion;

    public VersionInfo(int version, int createdOnBranch, int previousVersion, int componentsVersion,
            int contentRefsVersion, int filesVersion, long committed, long workflowApproved,
            UserId createdBy, UserId committedBy, UserId approvedBy) {
        // The three extra versions sit between previousVersion and committed in this constructor's
        // arguments; the eight others go to the superclass in their original order.
        super(version, createdOnBranch, previousVersion, committed, workflowApproved, createdBy,
                committedBy, approvedBy);
        this.componentsVersion = componentsVersion;
        this.contentRefsVersion = contentRefsVersion;
        this.filesVersion = filesVersion;
    }

    public int getComponentsVersion() {
        return componentsVersion;
    }

    public int getContentRefsVersion() {
        return contentRefsVersion;
    }

    public int getFilesVersion() {
        return filesVersion;
    }

    /**
     * Appends a bracketed suffix to the superclass text, e.g. "[components=3, contentRefs=2,
     * files=5]".
     */
    public String toString() {
        return super.toString() + "[components=" + componentsVersion + ", contentRefs="
                + contentRefsVersion + ", files=" + filesVersion + "]";
    }
}
