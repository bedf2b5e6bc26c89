/*
 * Externalizable StdContentData subclass whose setAllComponentGroups merges a map into the
 * inherited _componentGroups, keeping keys absent from the map and overwriting equal ones.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;

import java.io.Externalizable;
import java.util.Map;

public class EJBContentData
    extends StdContentData
    implements Externalizable
{
    public EJBContentData() { }

    public EJBContentData(StdRealContentId id) {
        super(id);
    }

     protected void setAllComponentGroups(Map map) {
         _componentGroups.putAll(map);
     }
}
