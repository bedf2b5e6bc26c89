/*
 * A leaf search condition matching content that refers to referringTo through a reference whose
 * group and name compare to the given strings; transform passes it to the transformer, which
 * builds the column conditions.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.db.impl.Transformer;

/**
 * Content referring to the given content through a content reference whose
 * attribute group and name match (null: any).
 */
public class ReferringTo extends ContentSearchExpression {
    public ContentId referringTo;
    public String group;
    public String name;
    /**
     * Both operators start at 1 (=) and can be changed through the setters, for example to 7
     * (LIKE).
     */
    private int groupOp = 1;
    private int nameOp = 1;

    public ReferringTo(ContentId referringTo, String group, String name) {
        this.referringTo = referringTo;
        this.group = group;
        this.name = name;
    }

    public int getGroupOp() {
        return groupOp;
    }

    public void setGroupOp(int groupOp) {
        this.groupOp = groupOp;
    }

    public int getNameOp() {
        return nameOp;
    }

    public void setNameOp(int nameOp) {
        this.nameOp = nameOp;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformReferringTo(this);
    }

    public String toString() {
        return "referringTo(" + referringTo + ", group " +
            operatorToString(groupOp) + " '" + group + "', name " +
            operatorToString(nameOp) + " '" + name + "')";
    }
}
