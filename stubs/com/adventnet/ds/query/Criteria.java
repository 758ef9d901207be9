// Stand-in for the host framework's Criteria: a column equal to a value (comparator 0).
package com.adventnet.ds.query;

public class Criteria {
    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
