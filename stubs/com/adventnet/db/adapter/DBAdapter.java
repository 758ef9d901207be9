// Stand-in for the host framework's DBAdapter: holds the database params and connects over JDBC.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBAdapter {
    private final Properties dbProps;

    public DBAdapter(Properties dbProps) {
        this.dbProps = dbProps;
    }

    public boolean isBundledDB() {
        return Boolean.parseBoolean(dbProps.getProperty("startDBServer"));
    }

    // There is no SQL Server here: the params answer for its version.
    public DBInitializer getDBInitializer() {
        return () -> dbProps.getProperty("version");
    }

    public Connection getConnection() throws SQLException {
        return getConnection(dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    public Connection getConnection(String userName, String password) throws SQLException {
        return DriverManager.getConnection(dbProps.getProperty("url"), userName, password);
    }
}
