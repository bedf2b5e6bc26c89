/*
 * Carries the committed version's info and the committing user, alongside the content id that
 * Event holds; from the caller only the user id is kept, not the caller itself.
 */
package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

/**
 * Sent when a content version has been committed.
 */
public class CommitEvent extends Event {
    private final VersionInfo versionInfo;

    private final UserId userId;

    public CommitEvent(VersionedContentId contentId, VersionInfo versionInfo, Caller caller) {
        super(contentId);
        this.versionInfo = versionInfo;
        // A null caller leaves the user id null, which getUserId then reports as unknown.
        this.userId = caller != null ? caller.getUserId() : null;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * The user who committed; null if unknown.
     */
    public UserId getUserId() {
        return userId;
    }

    public String toString() {
        return "CommitEvent(" + getContentId() + ", " + versionInfo + ", by " + userId + ")";
    }
}
