package com.dorvavia.service.cm.api.content;

import java.io.Serializable;
import java.util.Map;

/**
 * A major (content type) handled by the server.
 */
public interface MajorInfo extends Serializable {

    int getMajor();

    String getName();

    Map getConfig();
}
