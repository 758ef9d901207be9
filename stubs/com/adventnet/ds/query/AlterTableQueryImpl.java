// Stand-in for the host framework's AlterTableQueryImpl.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final Map<String, ColumnDefinition> modifiedColumns = new LinkedHashMap<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void modifyColumn(String columnName, ColumnDefinition columnDefinition) {
        modifiedColumns.put(columnName, columnDefinition);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public Map<String, ColumnDefinition> getModifiedColumns() {
        return modifiedColumns;
    }
}
