// Stand-in for the host framework's ChangePassword tool.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ChangePassword {
    public static void changePassword(DBAdapter dbAdapter, String userName, String oldPassword, String newPassword)
        throws SQLException {
        try (Connection con = dbAdapter.getConnection(userName, oldPassword);
             Statement st = con.createStatement()) {
            alterPassword(st, userName, newPassword);
        }
    }

    public static void alterPassword(Statement st, String userName, String password) throws SQLException {
        st.execute("ALTER ROLE \"" + userName + "\" PASSWORD " + DataAccess.literal(password));
    }
}
