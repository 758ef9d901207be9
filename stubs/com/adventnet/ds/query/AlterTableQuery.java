// Stand-in for the host framework's AlterTableQuery.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.Map;

public interface AlterTableQuery {
    void modifyColumn(String columnName, ColumnDefinition columnDefinition);

    String getTableName();

    Map<String, ColumnDefinition> getModifiedColumns();
}
