package com.dorvavia.ejb.cm.component;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.AttributeIdSynchronizationException;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * The component groups (group name -> component name -> String value) of one
 * content version.
 */
public interface Components {

    public void init(DataSource dataSource) throws SQLException;

    public void setContentId(VersionedContentId contentId);

    /**
     * Makes this the components of newContentId, copied from copyFromContentId,
     * whose rows are deleted if moveFromOld.
     */
    public void newVersion(VersionedContentId newContentId,
            VersionedContentId copyFromContentId, boolean moveFromOld) throws SQLException;

    public String getValue(String groupName, String name) throws SQLException;

    public void setValue(String groupName, String name, String value) throws SQLException;

    public Map getGroup(String groupName) throws SQLException;

    public void setGroup(String groupName, Map components, boolean removeOthers)
            throws SQLException;

    public Set getGroupNames() throws SQLException;

    public Set getComponentNames(String groupName) throws SQLException;

    public void clearGroup(String groupName) throws SQLException;

    public void clearAllGroups() throws SQLException;

    public void load() throws SQLException;

    public void store() throws SQLException, AttributeIdSynchronizationException;

    /**
     * @return true if there are changes not yet stored.
     */
    public boolean isDirty();
}
