package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;

/**
 * Creates StdContentIds and StdRealContentIds, also from their toString() form.
 */
public class StdIdFactory implements IdFactory {

    public ContentId createContentId(String id) {
        String[] parts = split(id, 2);

        return new StdContentId(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public RealContentId createRealContentId(String id) {
        String[] parts = split(id, 3);

        return new StdRealContentId(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Long.parseLong(parts[2]));
    }

    public RealContentId createRealContentId(ContentId id, long commitId) {
        return new StdRealContentId(id, commitId);
    }

    private String[] split(String id, int count) {
        String[] parts = id.split("\\.", -1);

        if (parts.length != count) {
            throw new IllegalArgumentException("Not a content id: " + id);
        }
        return parts;
    }
}
