package com.dorvavia.service.cm.api.content;

import java.io.Serializable;

/**
 * A content with the infos of its valid versions.
 */
public interface ContentHistory extends Serializable {

    ContentInfo getContentInfo();

    VersionInfo[] getVersionInfos();
}
