package com.dorvavia.service.cm.api;

import java.io.Serializable;

/**
 * Identifies a content, independent of its versions.
 */
public interface ContentId extends Serializable {

    int getMajor();

    int getMinor();
}
