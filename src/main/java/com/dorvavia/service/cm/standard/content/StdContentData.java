/*
 * Holds one content version's data as three two-level maps keyed by group name, plus the real id
 * the data belongs to. Writers create a group on first use through getGroup. Readers get an
 * unmodifiable view, or null for a missing group, except that file groups come back empty instead
 * of null. writeExternal and readExternal move the id and the three maps in one fixed order that
 * both must keep. The maps are protected, so subclasses can reach them directly.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Content data in three kinds of groups, each a map from group name to a map:
 * components (name to String value), content references (name to ContentId)
 * and files (path to file URI String).
 */
public class StdContentData implements ContentData, Externalizable {

    private RealContentId _realContentId;

    protected Map _componentGroups = new HashMap();

    protected Map _referenceGroups = new HashMap();

    protected Map _fileGroups = new HashMap();

    /**
     * Externalizable needs this public no-arg constructor, since it creates the object and then
     * calls readExternal; the id stays null until then.
     */
    public StdContentData() {
    }

    public StdContentData(RealContentId realContentId) {
        _realContentId = realContentId;
    }

    public RealContentId getRealContentId() {
        return _realContentId;
    }

    public String[] getComponentGroupNames() {
        return getNames(_componentGroups);
    }

    /**
     * The component group, or null if there is none.
     */
    public Map getReadOnlyComponentGroup(String groupName) {
        // The view wraps rather than copies the group, so later writes to the group show through
        // it.
        return getReadOnly(_componentGroups, groupName);
    }

    public String[] getContentReferenceGroupNames() {
        return getNames(_referenceGroups);
    }

    /**
     * The content reference group, or null if there is none.
     */
    public Map getReadOnlyReferenceGroup(String groupName) {
        return getReadOnly(_referenceGroups, groupName);
    }

    public void setContentReference(String groupName, String name, ContentId ref) {
        getGroup(_referenceGroups, groupName).put(name, ref);
    }

    /**
     * The file group; empty if there is none.
     */
    public Map getReadOnlyFileGroup(String groupName) {
        Map group = getReadOnly(_fileGroups, groupName);

        // Collections.EMPTY_MAP is immutable, so callers can iterate without a null check but
        // cannot add to the result.
        return group != null ? group : Collections.EMPTY_MAP;
    }

    public void setFile(String groupName, String path, String uri) {
        getGroup(_fileGroups, groupName).put(path, uri);
    }

    /**
     * The order must match readExternal: id, components, references, files.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(_realContentId);
        out.writeObject(_componentGroups);
        out.writeObject(_referenceGroups);
        out.writeObject(_fileGroups);
    }

    /**
     * Replaces the maps built by the field initializers with the ones read from the stream.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _realContentId = (RealContentId) in.readObject();
        _componentGroups = (Map) in.readObject();
        _referenceGroups = (Map) in.readObject();
        _fileGroups = (Map) in.readObject();
    }

    private static String[] getNames(Map groups) {
        // The array is sized exactly, so toArray fills it instead of allocating. Names come in
        // HashMap iteration order, which is unspecified.
        return (String[]) groups.keySet().toArray(new String[groups.size()]);
    }

    private static Map getReadOnly(Map groups, String groupName) {
        Map group = (Map) groups.get(groupName);

        return group != null ? Collections.unmodifiableMap(group) : null;
    }

    private static Map getGroup(Map groups, String groupName) {
        // Creates and stores an empty group on first write. For example, setFile("images",
        // "a.png", uri) on fresh data first adds the group "images" and then the entry.
        Map group = (Map) groups.get(groupName);

        if (group == null) {
            group = new HashMap();
            groups.put(groupName, group);
        }
        return group;
    }
}
