// Stand-in for the host framework's AuthUtil.
package com.adventnet.authentication.util;

import com.adventnet.persistence.internal.AppResources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

public class AuthUtil {
    public static void generatePasswordHashingKey() throws IOException {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.write(Paths.get(AppResources.SERVER_HOME, "conf", "password_hashing.key"),
            Base64.getEncoder().encodeToString(key).getBytes(StandardCharsets.US_ASCII));
    }
}
