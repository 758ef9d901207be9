// Stand-in for the host framework's DataObject: the first row that a query found, if any.
package com.adventnet.persistence;

import java.util.Map;

public class DataObject {
    private final String tableName;
    private final Map<String, Object> firstRow;

    public DataObject(String tableName, Map<String, Object> firstRow) {
        this.tableName = tableName;
        this.firstRow = firstRow;
    }

    public Object getFirstValue(String tableName, String columnName) {
        return this.tableName.equals(tableName) && firstRow != null ? firstRow.get(columnName) : null;
    }
}
