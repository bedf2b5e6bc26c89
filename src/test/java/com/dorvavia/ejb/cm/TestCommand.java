/*
 * A content commit command that is also its own content data. It extends the standard content data
 * with builder methods for components and references, and answers the command getters from public
 * fields that tests set directly before passing it to a commit or a save.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.standard.content.StdContentData;

import java.util.HashMap;
import java.util.Map;

/**
 * A client's commit command, as the callers of the module build it.
 */
public class TestCommand extends StdContentData implements ContentTransferCommand
{
    /**
     * 1 by default; the workflow tests set 3, together with latestCommittedId, to commit on top of
     * an existing version.
     */
    public int command = 1;
    public int major;
    public RealContentId preAllocatedId;
    public RealContentId latestCommittedId;
    public boolean keepLock;
    public String externalId;
    public ContentId securityId;

    /** A filter that asks for everything. */
    public static final ContentTransferFilter ALL = new ContentTransferFilter() {
        public boolean getIncludeContentInfo() { return true; }
        public boolean getIncludeVersionInfo() { return true; }
        public boolean getIncludeContentData() { return true; }
    };

    public TestCommand(int major, RealContentId preAllocatedId)
    {
        this(major, preAllocatedId, null);
    }

    /** dataId: the version the data was read from (the one a command 3 updates) */
    public TestCommand(int major, RealContentId preAllocatedId, RealContentId dataId)
    {
        // dataId goes to the superclass, and is null when the data was not read from a version.
        super(dataId);
        this.major = major;
        this.preAllocatedId = preAllocatedId;
    }

    public TestCommand component(String group, String name, String value)
    {
        // A group is created on first use; a second value for the same group and name replaces the
        // first.
        Map g = (Map) _componentGroups.get(group);
        if (g == null) {
            _componentGroups.put(group, g = new HashMap());
        }
        g.put(name, value);
        return this;
    }

    public TestCommand reference(String group, String name, ContentId ref)
    {
        setContentReference(group, name, ref);
        return this;
    }

    public int getCommand() { return command; }
    public int getMajor() { return major; }
    /**
     * The command carries its own data, so components added with component() are what gets saved.
     */
    public ContentData getContentData() { return this; }
    public RealContentId getPreAllocatedId() { return preAllocatedId; }
    public RealContentId getLatestCommittedId() { return latestCommittedId; }
    public boolean getKeepLock() { return keepLock; }
    public int getMaxVersionInfoHistoryHint() { return 0; }
    /**
     * Each isSet answer follows from whether its field is non-null; an ACL id is never set.
     */
    public boolean isSecurityIdSet() { return securityId != null; }
    public ContentId getSecurityId() { return securityId; }
    public boolean isAclIdSet() { return false; }
    public ContentId getAclId() { return null; }
    public boolean isExternalIdSet() { return externalId != null; }
    public String getExternalId() { return externalId; }
}
