package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

/**
 * Sent when a content version, or (with the undefined version) the whole content, has been removed.
 */
public class RemoveEvent extends Event {
    private final VersionInfo versionInfo;

    private final UserId userId;

    public RemoveEvent(VersionedContentId contentId, VersionInfo versionInfo, Caller caller) {
        super(contentId);
        this.versionInfo = versionInfo;
        this.userId = caller != null ? caller.getUserId() : null;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * The user who removed; null if unknown.
     */
    public UserId getUserId() {
        return userId;
    }

    public String toString() {
        return "RemoveEvent(" + getContentId() + ", " + versionInfo + ", by " + userId + ")";
    }
}
