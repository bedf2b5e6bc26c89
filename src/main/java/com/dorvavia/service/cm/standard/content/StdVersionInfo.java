package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.VersionInfo;

public class StdVersionInfo implements VersionInfo {

    private final RealContentId realContentId;

    private final int versionId;

    private final long committedTime;

    private final String committedBy;

    private final RealContentId previousVersionId;

    /**
     * @param versionId the commit id, or the components version of unversioned content
     * @param committedTime ms, or -1 if not committed
     * @param previousVersionId null if there is none
     */
    public StdVersionInfo(RealContentId realContentId, int versionId, long committedTime, String committedBy,
            RealContentId previousVersionId) {
        this.realContentId = realContentId;
        this.versionId = versionId;
        this.committedTime = committedTime;
        this.committedBy = committedBy;
        this.previousVersionId = previousVersionId;
    }

    public RealContentId getRealContentId() {
        return realContentId;
    }

    public int getVersionId() {
        return versionId;
    }

    public long getCommittedTime() {
        return committedTime;
    }

    public String getCommittedBy() {
        return committedBy;
    }

    public RealContentId getPreviousVersionId() {
        return previousVersionId;
    }
}
