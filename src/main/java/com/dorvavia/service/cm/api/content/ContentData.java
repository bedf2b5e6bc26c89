package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * The data (components, content references and files) of a content version.
 */
public interface ContentData extends Serializable {

    /**
     * The version the data was read from or is based on.
     */
    RealContentId getRealContentId();
}
