// Stand-in for the host framework's DataAccess: runs the queries over JDBC as the database params' user.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DataAccess {
    public static DataObject get(SelectQuery query) throws SQLException {
        String[] columns = query.getColumns();
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + query.getTableName() + " WHERE "
            + query.getCriteria().getColumn().getColumnName() + " = ?";
        try (Connection con = RelationalAPI.getInstance().getDBAdapter().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, query.getCriteria().getValue());
            try (ResultSet rs = ps.executeQuery()) {
                Map<String, Object> firstRow = null;
                if (rs.next()) {
                    firstRow = new HashMap<>();
                    for (int i = 0; i < columns.length; i++) {
                        firstRow.put(columns[i], rs.getObject(i + 1));
                    }
                }
                return new DataObject(query.getTableName(), firstRow);
            }
        }
    }

    public static void alterTable(AlterTableQuery query) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getDBAdapter().getConnection();
             Statement st = con.createStatement()) {
            for (Map.Entry<String, ColumnDefinition> column : query.getModifiedColumns().entrySet()) {
                st.execute("ALTER TABLE " + query.getTableName() + " ALTER COLUMN " + column.getKey()
                    + " SET DEFAULT " + literal(String.valueOf(column.getValue().getDefaultValue())));
            }
        }
    }

    public static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
