package com.dorvavia.service.cm.api;

/**
 * Identifies one committed (real) version of a content.
 */
public interface RealContentId extends ContentId {

    /**
     * The version number of the content version.
     */
    long getCommitId();
}
