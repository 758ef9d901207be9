// Stand-in for the host framework's ColumnDefinition.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements Cloneable {
    private final String columnName;
    private Object defaultValue;

    public ColumnDefinition(String columnName) {
        this.columnName = columnName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
