// Stand-in for the host framework's Starter.
package com.adventnet.mfw;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.io.IOException;

public class Starter {
    public static void loadSystemProperties() throws IOException {
        File file = new File(AppResources.SERVER_HOME, "conf" + File.separator + "system_properties.conf");
        if (file.exists()) {
            System.getProperties().putAll(PersistenceInitializer.getDBProps(file.getPath()));
        }
    }
}
