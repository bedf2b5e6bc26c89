/*
 * Immutable pair of a content's info and its version infos. The array is stored and returned as
 * the same reference, so any change a caller makes to it shows through.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.VersionInfo;

public class StdContentHistory implements ContentHistory {

    private final ContentInfo contentInfo;

    private final VersionInfo[] versionInfos;

    public StdContentHistory(ContentInfo contentInfo, VersionInfo[] versionInfos) {
        this.contentInfo = contentInfo;
        this.versionInfos = versionInfos;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public VersionInfo[] getVersionInfos() {
        return versionInfos;
    }
}
