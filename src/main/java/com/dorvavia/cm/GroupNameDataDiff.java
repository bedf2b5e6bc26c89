package com.dorvavia.cm;

import com.dorvavia.common.lang.ObjectUtil;

/**
 * Holds the key type of data diffs whose entries are addressed by group and name.
 */
public class GroupNameDataDiff {

    private GroupNameDataDiff() {
    }

    /**
     * A (group name, name) key with value equality.
     */
    public static class GroupNameKey {
        public final String groupName;

        public final String name;

        public GroupNameKey(String groupName, String name) {
            this.groupName = groupName;
            this.name = name;
        }

        /**
         * Normalizes a group or name key as it is stored: null becomes "".
         */
        public static String cleanUpKeyString(String key) {
            return key == null ? "" : key;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getName() {
            return name;
        }

        public boolean equals(Object o) {
            if (!(o instanceof GroupNameKey)) {
                return false;
            }

            GroupNameKey other = (GroupNameKey) o;

            return ObjectUtil.equals(groupName, other.groupName) && ObjectUtil.equals(name, other.name);
        }

        public int hashCode() {
            return 31 * (groupName == null ? 0 : groupName.hashCode()) + (name == null ? 0 : name.hashCode());
        }

        public String toString() {
            return "GroupNameKey(" + groupName + ", " + name + ")";
        }
    }
}
