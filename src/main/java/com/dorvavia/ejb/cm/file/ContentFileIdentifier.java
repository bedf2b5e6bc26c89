package com.dorvavia.ejb.cm.file;

import com.dorvavia.service.cm.api.RealContentId;

/**
 * A file of a content version: the version's id and the file's path in it.
 */
public class ContentFileIdentifier {
    private final RealContentId realContentId;

    private final String path;

    public ContentFileIdentifier(RealContentId realContentId, String path) {
        this.realContentId = realContentId;
        this.path = path;
    }

    public RealContentId getRealContentId() {
        return realContentId;
    }

    /**
     * @return the path relative to the content, without a leading '/'.
     */
    public String getPath() {
        return path;
    }

    public String toString() {
        return realContentId + ":" + path;
    }
}
