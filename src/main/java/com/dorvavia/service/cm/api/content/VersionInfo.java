package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * Facts about one version of a content.
 */
public interface VersionInfo extends Serializable {

    RealContentId getRealContentId();

    int getVersionId();

    /**
     * Commit time in ms, -1 if not committed.
     */
    long getCommittedTime();

    String getCommittedBy();

    RealContentId getPreviousVersionId();
}
