/*
 * Immutable bundle that carries one content version: its real id, its content-level and
 * version-level info, its data and an int status. All values are returned as passed in, and none
 * is validated, so any reference may be null.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.VersionInfo;

public class StdContentTransfer implements ContentTransfer {

    /**
     * Kept separately from the id inside contentData, and nothing here makes the two agree.
     */
    private final RealContentId realContentId;

    private final ContentInfo contentInfo;

    private final VersionInfo versionInfo;

    private final ContentData contentData;

    /**
     * Stored without checking; this class gives no meaning to its values.
     */
    private final int statusCode;

    public StdContentTransfer(RealContentId realContentId, ContentInfo contentInfo, VersionInfo versionInfo,
            ContentData contentData, int statusCode) {
        this.realContentId = realContentId;
        this.contentInfo = contentInfo;
        this.versionInfo = versionInfo;
        this.contentData = contentData;
        this.statusCode = statusCode;
    }

    public RealContentId getRealContentId() {
        return realContentId;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public ContentData getContentData() {
        return contentData;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
