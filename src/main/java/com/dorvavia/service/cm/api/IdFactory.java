package com.dorvavia.service.cm.api;

/**
 * Creates content ids, also from their text form ("major.minor" and
 * "major.minor.commitId"). Malformed text gives an IllegalArgumentException.
 */
public interface IdFactory {

    ContentId createContentId(String id);

    RealContentId createRealContentId(String id);

    RealContentId createRealContentId(ContentId id, long commitId);
}
