package com.dorvavia.ejb.cm.contentref;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.AttributeIdSynchronizationException;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * The content reference groups (group name -> name -> ContentId) of one
 * content version.
 */
public interface ContentRefs {

    public void init(DataSource dataSource) throws SQLException;

    public void setContentId(VersionedContentId contentId);

    /**
     * Makes these the refs of newContentId, copied from copyFromContentId,
     * whose rows are deleted if clearOld.
     */
    public void newVersion(VersionedContentId newContentId,
            VersionedContentId copyFromContentId, boolean clearOld) throws SQLException;

    public ContentId getRef(String groupName, String name) throws SQLException;

    public void setRef(String groupName, String name, ContentId ref) throws SQLException;

    public Map getRefGroup(String groupName) throws SQLException;

    public void setRefGroup(String groupName, Map contentRefs, boolean removeOthers)
            throws SQLException;

    public Set getRefGroupNames() throws SQLException;

    public Set getContentRefNames(String groupName) throws SQLException;

    public void clearRefGroup(String groupName) throws SQLException;

    public void clearAllRefGroups() throws SQLException;

    public void clearAllRefGroupsInDB(int major, int minor, int version) throws SQLException;

    /**
     * Drops pending changes and loaded refs.
     */
    public void reset();

    public void load() throws SQLException;

    public void store() throws SQLException, AttributeIdSynchronizationException;
}
