// Stand-in for the host framework's ModifyPostgresAlgorithm tool.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.zoho.mickey.tools.ChangePassword;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ModifyPostgresAlgorithm {
    public static void modifyAlgorithmForUser(String superUser, String superPassword, String userName,
        String password, String algorithm) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getDBAdapter().getConnection(superUser, superPassword);
             Statement st = con.createStatement()) {
            st.execute("SET password_encryption = " + DataAccess.literal(algorithm));
            ChangePassword.alterPassword(st, userName, password);
        }
    }

    public static void modifyAlgorithmForSystemUsers(String superUser, String superPassword, String algorithm)
        throws SQLException {
        modifyAlgorithmForUser(superUser, superPassword, superUser, superPassword, algorithm);
    }
}
