// Stand-in for the host framework's PersistenceUtil.
package com.adventnet.persistence;

import java.security.SecureRandom;

public class PersistenceUtil {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // "postgres" gives back the stored password, kept in plain text here; "fips" makes a new one for a user.
    public static PasswordProviderInterface getDBPasswordProvider(String name) {
        if ("postgres".equals(name)) {
            return stored -> (String)stored;
        }
        if ("fips".equals(name)) {
            return dbProps -> {
                StringBuilder password = new StringBuilder();
                for (int i = 0; i < 20; i++) {
                    password.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
                }
                return password.toString();
            };
        }
        throw new IllegalArgumentException("No password provider named " + name);
    }
}
