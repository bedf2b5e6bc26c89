/*
 * A leaf search condition matching content by a component's group, name and value, each compared
 * with its own SearchExpression operator code; it builds no SQL itself, and transform hands it to
 * the transformer, which returns the column conditions.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;

/**
 * Content having a component (attribute group, name and value) matching
 * the given operands. A value operator of -2 only asks for the component
 * to exist.
 */
public class ComponentValue extends ContentSearchExpression {
    public String group;
    public String name;
    public String value;
    /**
     * Group and name start at operator 1 (=); setGroupOp and setNameOp can change them, for
     * example to 7 (LIKE), while the value operator always comes from the constructor.
     */
    private int groupOp = 1;
    private int nameOp = 1;
    private int valueOp;

    public ComponentValue(String group, String name, String value,
                          int valueOp) {
        this.group = group;
        this.name = name;
        this.value = value;
        this.valueOp = valueOp;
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

    public int getValueOp() {
        return valueOp;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformComponentValue(this);
    }

    public String toString() {
        // The unary value operators (-1 IS NULL, -2 IS NOT NULL) take no operand, so the value is
        // left out of the text.
        return "component(group " + operatorToString(groupOp) + " '" + group +
            "', name " + operatorToString(nameOp) + " '" + name +
            "', value " + operatorToString(valueOp) +
            (isUnaryOperator(valueOp) ? "" : " '" + value + "'") + ")";
    }
}
