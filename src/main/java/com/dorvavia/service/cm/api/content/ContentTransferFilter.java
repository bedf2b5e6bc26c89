package com.dorvavia.service.cm.api.content;

import java.io.Serializable;

/**
 * Which parts of a content a transfer should carry.
 */
public interface ContentTransferFilter extends Serializable {

    boolean getIncludeContentInfo();

    boolean getIncludeVersionInfo();

    boolean getIncludeContentData();
}
