package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

/**
 * Sent when a workflow action has been performed on a content.
 */
public class WorkflowEvent extends Event {
    private final String actionName;

    private final UserId userId;

    public WorkflowEvent(VersionedContentId contentId, String actionName, Caller caller) {
        super(contentId);
        this.actionName = actionName;
        this.userId = caller != null ? caller.getUserId() : null;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * The user who performed the action; null if unknown.
     */
    public UserId getUserId() {
        return userId;
    }

    public String toString() {
        return "WorkflowEvent(" + getContentId() + ", " + actionName + ", by " + userId + ")";
    }
}
