// Stand-in for the host framework's SelectQuery.
package com.adventnet.ds.query;

public class SelectQuery {
    private final String tableName;
    private final Criteria criteria;
    private final String[] columns;

    public SelectQuery(String tableName, Criteria criteria, String[] columns) {
        this.tableName = tableName;
        this.criteria = criteria;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public String[] getColumns() {
        return columns;
    }
}
