// Stand-in for the host framework's Column.
package com.adventnet.ds.query;

public class Column {
    private final String columnName;

    private Column(String columnName) {
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}
