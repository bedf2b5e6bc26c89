package com.dorvavia.cm;

/**
 * A branch of a content. The version is the branch point (-99 for HEAD); the branch also knows its
 * latest and latest committed versions (-99 for none).
 */
public class BranchInfo extends TagInfo {
    /** The id of the HEAD branch. */
    public static final Integer HEAD_ID_INT = Integer.valueOf(0);

    /** The HEAD branch of a new content, which has no versions yet. */
    public static final BranchInfo INITIAL_HEAD = new BranchInfo(HEAD_ID_INT.intValue(), "HEAD", -99, -99, -99);

    private final int latestVersion;

    private final int latestCommittedVersion;

    public BranchInfo(int tagId, String tagName, int version, int latestVersion,
            int latestCommittedVersion) {
        super(tagId, tagName, version);
        this.latestVersion = latestVersion;
        this.latestCommittedVersion = latestCommittedVersion;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public int getLatestCommittedVersion() {
        return latestCommittedVersion;
    }
}
