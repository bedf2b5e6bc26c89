package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * What a client asks the service to commit or save.
 */
public interface ContentTransferCommand extends Serializable {

    /**
     * 3 updates the version of the content data, 2 creates unversioned
     * content, anything else creates new versioned content.
     */
    int getCommand();

    int getMajor();

    ContentData getContentData();

    /**
     * The id to write to, allocated before; null to create a new version.
     */
    RealContentId getPreAllocatedId();

    /**
     * The version the client last saw committed, checked on update.
     */
    RealContentId getLatestCommittedId();

    boolean getKeepLock();

    /**
     * Number of versions to keep; 0 leaves it unchanged.
     */
    int getMaxVersionInfoHistoryHint();

    boolean isSecurityIdSet();

    ContentId getSecurityId();

    boolean isAclIdSet();

    ContentId getAclId();

    boolean isExternalIdSet();

    String getExternalId();
}
