/*
 * Immutable holder of one content's metadata. Every field is set once by the constructor and
 * returned unchanged by its getter. Several fields use sentinel values instead of real data, so
 * callers must test for those before use.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentInfo;

public class StdContentInfo implements ContentInfo {

    private final ContentId contentId;

    private final boolean versionedContent;

    private final String externalId;

    private final String createdBy;

    /**
     * Test for -1 before using this as a timestamp.
     */
    private final long createdTime;

    private final ContentId aclId;

    private final ContentId securityParentId;

    /**
     * This may be present even when nothing is committed, so test its commit id against the marker
     * before treating it as a real version.
     */
    private final RealContentId latestCommittedId;

    /**
     * @param createdBy principal id string, or null
     * @param createdTime ms, or -1 if unknown
     * @param aclId the ACL as a content id of major -200, or null
     * @param latestCommittedId commit id -99 if no version is committed
     */
    public StdContentInfo(ContentId contentId, boolean versionedContent, String externalId, String createdBy,
            long createdTime, ContentId aclId, ContentId securityParentId, RealContentId latestCommittedId) {
        // No argument is checked, so nulls are stored as given.
        this.contentId = contentId;
        this.versionedContent = versionedContent;
        this.externalId = externalId;
        this.createdBy = createdBy;
        this.createdTime = createdTime;
        this.aclId = aclId;
        this.securityParentId = securityParentId;
        this.latestCommittedId = latestCommittedId;
    }

    public ContentId getContentId() {
        return contentId;
    }

    public boolean isVersionedContent() {
        return versionedContent;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public ContentId getAclId() {
        return aclId;
    }

    public ContentId getSecurityParentId() {
        return securityParentId;
    }

    public RealContentId getLatestCommittedId() {
        return latestCommittedId;
    }
}
