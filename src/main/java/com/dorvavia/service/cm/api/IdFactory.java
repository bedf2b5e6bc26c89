package com.dorvavia.service.cm.api;

/**
 * Creates real content ids, also from their text form "major.minor.commitId". Malformed text gives an IllegalArgumentException.
 */
public interface IdFactory {

    RealContentId createRealContentId(String id);

    RealContentId createRealContentId(ContentId id, long commitId);
}
