package com.dorvavia.service.cm.api.file;

import java.io.Serializable;

/**
 * A file held by a file service.
 */
public interface FileInfo extends Serializable {

    String getURI();

    String getMimeType();

    long getLength();

    long getLastModified();
}
