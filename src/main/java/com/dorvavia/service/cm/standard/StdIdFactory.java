/*
 * Builds real content ids in two ways: by parsing the dotted text that StdRealContentId.toString()
 * prints, or by attaching a commit id to an existing content id.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;

/**
 * Creates StdRealContentIds, also from their toString() form.
 */
public class StdIdFactory implements IdFactory {

    public RealContentId createRealContentId(String id) {
        // The limit of -1 keeps trailing empty parts. So "1.2" fails the length check, "1.2."
        // passes it but fails in Long.parseLong, and "1.2.-5" gives commit id -5.
        String[] parts = id.split("\\.", -1);

        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a content id: " + id);
        }

        return new StdRealContentId(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Long.parseLong(parts[2]));
    }

    public RealContentId createRealContentId(ContentId id, long commitId) {
        return new StdRealContentId(id, commitId);
    }
}
