package com.dorvavia.ejb.cm.event;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.event.TagEvent;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.user.server.UserId;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Describes an event in the properties of its JMS message, so that subscribers can select on them.
 * 
 * Every message gets the String property "eventType" ("commit", "remove", "tag" or "workflow"), the
 * String property "contentId" (ContentId.getContentIdString()) and the int properties "major",
 * "minor" and "version". By type:
 * <ul>
 * <li>commit: int "branch" (the branch the version was created on), String "userId";</li>
 * <li>remove: String "userId";</li>
 * <li>tag: int "tagId", int "previousVersion";</li>
 * <li>workflow: String "actionName", String "userId".</li>
 * </ul>
 * "userId" is the principal id string of the user and is left out when the user is unknown.
 */
public class EventTranslator {

    public static void setMessageProperties(Message message, Event event)
            throws CMException, JMSException {
        String eventType;

        if (event instanceof CommitEvent) {
            CommitEvent commitEvent = (CommitEvent) event;

            eventType = "commit";
            if (commitEvent.getVersionInfo() != null) {
                message.setIntProperty("branch", commitEvent.getVersionInfo().getCreatedOnBranch());
            }
            setUserId(message, commitEvent.getUserId());
        } else if (event instanceof RemoveEvent) {
            eventType = "remove";
            setUserId(message, ((RemoveEvent) event).getUserId());
        } else if (event instanceof TagEvent) {
            TagEvent tagEvent = (TagEvent) event;

            eventType = "tag";
            message.setIntProperty("tagId", tagEvent.getTagId());
            message.setIntProperty("previousVersion", tagEvent.getPreviousVersion());
        } else if (event instanceof WorkflowEvent) {
            WorkflowEvent workflowEvent = (WorkflowEvent) event;

            eventType = "workflow";
            message.setStringProperty("actionName", workflowEvent.getActionName());
            setUserId(message, workflowEvent.getUserId());
        } else {
            throw new CMException("Unknown event type: " + event);
        }

        VersionedContentId contentId = event.getContentId();

        message.setStringProperty("eventType", eventType);
        message.setStringProperty("contentId", contentId.getContentIdString());
        message.setIntProperty("major", contentId.getMajor());
        message.setIntProperty("minor", contentId.getMinor());
        message.setIntProperty("version", contentId.getVersion());
    }

    private static void setUserId(Message message, UserId userId) throws JMSException {
        if (userId != null) {
            message.setStringProperty("userId", userId.getPrincipalIdString());
        }
    }
}
