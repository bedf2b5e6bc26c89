/*
 * Records changes to components, each keyed by attribute group and name.
 */
package com.dorvavia.ejb.cm.component;

import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.ejb.cm.DataDiff;

public class DynamicComponentsDiff extends DataDiff {

	public void addDiff(String groupName, String name, String newValue, boolean alreadyExists) {
		// Combines group and name into one key before delegating.
		addDiffInternal(new GroupNameDataDiff.GroupNameKey(groupName, name), newValue, alreadyExists);
	}

}
