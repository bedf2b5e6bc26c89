package com.dorvavia.cm;

import com.dorvavia.common.lang.ObjectUtil;

/**
 * Identifies a content by its external id string. Major and minor are -1 when unknown; the version
 * is the undefined version. The server resolves it to a VersionedContentId.
 */
public class ExternalContentId extends VersionedContentId {
    private final String externalId;

    public ExternalContentId(String externalId) {
        this(-1, -1, externalId);
    }

    public ExternalContentId(int major, int minor, String externalId) {
        super(major, minor, UNDEFINED_VERSION);
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }

    public boolean equals(Object o) {
        return super.equals(o) && ObjectUtil.equals(externalId, ((ExternalContentId) o).externalId);
    }

    public int hashCode() {
        return 31 * super.hashCode() + (externalId == null ? 0 : externalId.hashCode());
    }

    public String toString() {
        return "ExternalContentId(" + externalId + ", " + getContentIdString() + ")";
    }
}
