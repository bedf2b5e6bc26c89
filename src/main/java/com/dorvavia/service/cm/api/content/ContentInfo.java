package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * Facts about a content that hold for all its versions.
 */
public interface ContentInfo extends Serializable {

    ContentId getContentId();

    boolean isVersionedContent();

    String getExternalId();

    String getCreatedBy();

    long getCreatedTime();

    ContentId getAclId();

    ContentId getSecurityParentId();

    RealContentId getLatestCommittedId();
}
