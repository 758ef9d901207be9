// Stand-in for the host framework's TableDefinition; the database holds the table itself.
package com.adventnet.db.persistence.metadata;

public class TableDefinition {
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return new ColumnDefinition(columnName);
    }
}
