// Stand-in for the host framework's PersistenceInitializer.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class PersistenceInitializer {
    private static final Logger LOG = Logger.getLogger(PersistenceInitializer.class.getName());

    public static String getDBParamsFilePath() {
        return AppResources.SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf";
    }

    public static Properties getDBProps(String path) throws IOException {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(path)) {
            props.load(fis);
        }
        return props;
    }

    public static String getConfigurationValue(String name) throws IOException {
        return getDBProps(AppResources.SERVER_HOME + File.separator + "conf" + File.separator
            + "persistence-configurations.conf").getProperty(name);
    }

    public static void initialize(String confDir) throws IOException {
        Properties dbProps = getDBProps(confDir + File.separator + "database_params.conf");
        RelationalAPI.getInstance().setDBAdapter("postgres".equals(getConfigurationValue("DBName"))
            ? new PostgresDBAdapter(dbProps) : new DBAdapter(dbProps));
    }

    public static void loadModule(String moduleName) {
        LOG.info("Loaded module " + moduleName);
    }
}
