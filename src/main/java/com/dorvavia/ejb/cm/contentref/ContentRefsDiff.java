/*
 * Records a pending change to one content reference, keyed by group and name, and passes on
 * whether it already existed.
 */
package com.dorvavia.ejb.cm.contentref;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.ejb.cm.DataDiff;

public class ContentRefsDiff extends DataDiff {
	
	public void addDiff(String groupName, String name, ContentId newValue, boolean alreadyExists) {
		addDiffInternal(new GroupNameDataDiff.GroupNameKey(groupName, name), newValue, alreadyExists);
	}

}
