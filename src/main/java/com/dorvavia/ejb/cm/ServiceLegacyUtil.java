package com.dorvavia.ejb.cm;

import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Translates between the files of content versions and their URIs, which
 * have the form <code>content:/major.minor.version/path</code>.
 */
public final class ServiceLegacyUtil {
    private static final String SCHEME = "content";

    private ServiceLegacyUtil() {
    }

    /**
     * @return the content version and path the URI names, or null if it
     *         is not a content file URI.
     */
    public static ContentFileIdentifier parseURI(IdFactory idFactory, URI uri) {
        String path = uri.getPath();

        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || path == null || !path.startsWith("/")) {
            return null;
        }

        int slash = path.indexOf('/', 1);
        String id = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String filePath = slash < 0 ? "" : path.substring(slash + 1);

        try {
            return new ContentFileIdentifier(idFactory.createRealContentId(id), filePath);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the URI of the file at path (leading '/' ignored) in a content version.
     */
    public static URI createURI(RealContentId id, String path) throws URISyntaxException {
        int start = 0;

        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return new URI(SCHEME, null, "/" + id.getMajor() + "." + id.getMinor() + "."
                + id.getCommitId() + "/" + path.substring(start), null);
    }
}
