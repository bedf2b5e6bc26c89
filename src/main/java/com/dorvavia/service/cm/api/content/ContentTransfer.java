package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * A content version as returned by the service; the parts not asked for are null.
 */
public interface ContentTransfer extends Serializable {

    RealContentId getRealContentId();

    ContentInfo getContentInfo();

    VersionInfo getVersionInfo();

    ContentData getContentData();

    int getStatusCode();
}
