/*
 * Switches a server installation to FIPS mode. init reads the DB parameters and DB name into
 * shared state, checks preconditions (the MSSQL version, and on cold start the length of the
 * superuser password), and on warm start loads the Authentication module. The remaining steps
 * depend on that state: dbName stays null until init runs, so the Postgres branches are skipped
 * otherwise. Password hashing moves to PBKDF2WithHmacSHA512 through dynamic.attr and the
 * AaaPassword.ALGORITHM column default. On bundled Postgres, passwords shorter than 16 characters
 * are rotated and the user algorithm becomes scram-sha-256. configureJRE copies the FIPS jars and
 * security config into place.
 */
package com.zoho.mickey.fips;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.tools.ChangePassword;
import com.zoho.mickey.tools.postgres.ModifyPostgresAlgorithm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class DefaultFIPSHandler implements FIPSHandler {
    /**
     * Static, and set only by init; every later check against "postgres" is false until init has
     * run.
     */
    private static String dbName = null;
    private static final Logger LOG = Logger.getLogger(DefaultFIPSHandler.class.getName());
    protected String serverHome = AppResources.SERVER_HOME;
    /**
     * Loaded by init from the DB params file; configureDB sets "fips" on it and stores the rotated
     * application password back into it.
     */
    protected Properties dbProps = null;

    /**
     * The password algorithm passed to ModifyPostgresAlgorithm for system users and single users.
     */
    private String password_algo = "scram-sha-256";
    private String superUserName = "postgres";
    /**
     * Filled by configureDB from the DBCredentialsAudit row for "postgres", then replaced by the
     * rotated password, so that later algorithm changes log in with the current credentials.
     */
    private String superUserPassword = null;

    private final String dynamicFile =
        AppResources.SERVER_HOME + File.separator + "conf" + File.separator + "CustomAttr" + File.separator
            + "dynamic.attr";

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(boolean isColdStart) throws Exception {
        Starter.loadSystemProperties();
        try {
            dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            dbName = PersistenceInitializer.getConfigurationValue("DBName");
            // A cold start on Postgres reads only the DB properties and skips full persistence
            // initialization; every other combination initializes from the conf directory.
            if (!isColdStart || !("postgres".equals(dbName))) {
                PersistenceInitializer.initialize(serverHome + File.separator + "conf");
            }

            if ("mssql".equals(dbName)) {
                String version =
                    RelationalAPI.getInstance().getDBAdapter().getDBInitializer().getVersion();
                // The version is parsed as a float, so "12.0" is rejected and "13.0" passes; a
                // non-numeric version throws NumberFormatException, which is logged and rethrown
                // by the catch below.
                if (dbName.equals("mssql") && Float.parseFloat(version) < 13.0f) {
                    throw new IllegalArgumentException("MsSQL version 2014 and below are not supported on FIPS mode");
                }
            }
        }
        catch (Exception e) {
            // Only the message is logged, and the original exception is rethrown unchanged to the
            // caller.
            LOG.log(Level.SEVERE, "Exception while initialize db : {0}", e.getMessage());
            throw e;
        }

        if (isColdStart) {
            // The check runs only when the key is present: a 15-character password fails and a
            // 16-character one passes, while an absent key skips the check.
            if (dbProps.containsKey("superuser_pass") && dbProps.getProperty("superuser_pass").length() < 16) {
                throw new Exception("SuperUser password length should be more than 15 characters to enable FIPS mode.");
            }
        }

        if (!isColdStart) {
            PersistenceInitializer.loadModule("Authentication");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadColdStartConfiguration() {
        // Order: the hashing default is written first, then the Postgres auth mode line
        // (appendFile will not add it twice), and finally the JRE files.
        handleCustomAttr("PBKDF2WithHmacSHA512");
        if ("postgres".equals(dbName)) {
            appendFile(PersistenceInitializer.getDBParamsFilePath(), "db.default.authmode = scram-sha-256");
        }
        configureJRE();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePasswordHash() {
        handleCustomAttr("PBKDF2WithHmacSHA512");
        ColumnDefinition cd = null;
        try {
            AlterTableQuery atq = new AlterTableQueryImpl("AaaPassword");
            // A clone of the current ALGORITHM definition keeps every other column attribute, and
            // only the default changes; existing rows keep their stored algorithm.
            cd = (ColumnDefinition)MetaDataUtil.getTableDefinitionByName("AaaPassword")
                .getColumnDefinitionByName("ALGORITHM").clone();
            cd.setDefaultValue("PBKDF2WithHmacSHA512");
            atq.modifyColumn("ALGORITHM", cd);
            DataAccess.alterTable(atq);
            // The hashing key is generated only after the column change succeeds, because a
            // failure above jumps to the catch first.
            AuthUtil.generatePasswordHashingKey();
        }
        catch (Exception e) {
            LOG.log(Level.SEVERE,
                "Exception while changing default value of AaaPassword.ALGORITHM column to PBKDF2WithHmacSHA512 : {0}",
                e.getMessage());
            // Checked failures are rethrown unchecked, because the overridden signature declares
            // none.
            throw new RuntimeException(
                "Exception while changing default value of AaaPassword.ALGORITHM column to PBKDF2WithHmacSHA512 : "
                    + e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configureDB() {
        // Runs only on bundled Postgres; any other database leaves this method a no-op.
        if ("postgres".equals(dbName) && RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
            try {
                // in case of user change super user password, try to connect with super user and modify its algorithm
                // too.
                superUserPassword = (String)DataAccess
                    .get(QueryConstructor.get("DBCredentialsAudit",
                        new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", 0),
                        new String[] {"USERNAME", "PASSWORD"}))
                    .getFirstValue("DBCredentialsAudit", "PASSWORD");

                PostgresDBAdapter dbAdapter = (PostgresDBAdapter)RelationalAPI.getInstance().getDBAdapter();
                // This is set before changePasswordForUser clones dbProps, so the "fips" password
                // provider sees the flag in its copy.
                dbProps.setProperty("fips", "true");
                String updatedPwd =
                    changePasswordForUser(dbProps.getProperty("username"),
                        dbProps.getProperty("password"), dbAdapter);
                // A null result means the password already had 16 or more characters and was left
                // as it is.
                if (updatedPwd != null) {
                    dbProps.setProperty("password", updatedPwd);
                }
                String updatedSuperUserPwd = changePasswordForUser(superUserName, superUserPassword, dbAdapter);
                if (updatedSuperUserPwd != null) {
                    superUserPassword = updatedSuperUserPwd;
                }

                // In DBHA mode, change repl password as well
                String replUserinDBHA = dbProps.getProperty("repl.username");
                // The stored replication password is first resolved through the "postgres"
                // provider, because changePasswordForUser checks the length of the plain password.
                if (StringUtils.isNotEmpty(replUserinDBHA)) {
                    changePasswordForUser(replUserinDBHA,
                        PersistenceUtil.getDBPasswordProvider("postgres")
                            .getPassword(dbProps.getProperty("repl.password")),
                        dbAdapter);
                }
                // Runs after all the rotations, so it authenticates with the superuser password as
                // it is now.
                ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers(superUserName, superUserPassword, password_algo);
            }
            catch (Throwable e) {
                // Throwable is caught, so errors as well as exceptions end up as one
                // RuntimeException carrying the message.
                LOG.log(Level.SEVERE, "Exception occured while configuring FIPS for DB: {0}", e.getMessage());
                throw new RuntimeException("Exception occured while configuring FIPS for DB: " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when the password is 16 or more characters. Otherwise it asks the "fips"
     * provider for a replacement, using a copy of dbProps with this user's name and password. For
     * example, a 12-character password with a 20-character replacement is changed in the DB and
     * the new one is returned, while a replacement under 16 characters throws before anything
     * changes.
     */
    protected String changePasswordForUser(String userName, String password, PostgresDBAdapter dbAdapter)
        throws Exception {
        String newPassword = null;
        if (password.length() < 16) {
            // get password from PasswordProviderInterface for the fips.
            Properties dbProperties = (Properties)dbProps.clone();
            dbProperties.setProperty("username", userName);
            dbProperties.setProperty("password", password);
            newPassword = PersistenceUtil.getDBPasswordProvider("fips").getPassword(dbProperties);
            if (newPassword.isEmpty() || newPassword.length() < 16) {
                throw new Exception("postgres" + " User [" + userName
                    + "] password is less than 16 characters. Please provide password with more than 15 "
                    + "characters to enabled FIPS mode");
            }
            ChangePassword.changePassword(dbAdapter, userName, password, newPassword);
        }
        return newPassword;
    }

    /**
     * Logs in as the superuser to set this user's algorithm; failures are only logged with the
     * user name, never thrown.
     */
    protected void modifyPostgresUserAlgorithm(String userName, String password) {
        try {
            ModifyPostgresAlgorithm.modifyAlgorithmForUser(superUserName, superUserPassword, userName, password,
                password_algo);
        }
        catch (Throwable e) {
            LOG.log(Level.SEVERE, "exception occured while changing password algorithm for the user : {0}",
                new String[] {userName});
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configureJRE() {
        String osName = System.getProperty("os.name");
        // The urandom line goes into the tools copy of fips.security before that file is copied
        // into conf below, so the copy carries it.
        if (osName.contains("Linux")) {
            appendFile(serverHome + File.separator + "tools/fips/conf/fips.security",
                "securerandom.source=file:/dev/urandom");
        }

        Path path = Paths.get(serverHome + File.separator + "jre");
        // Without a bundled jre directory, no jars or config files are copied.
        if (Files.exists(path)) {
            try {
                // createDirectories does nothing if lib/fips already exists, so reruns are fine.
                Files.createDirectories(Paths.get(serverHome + File.separator + "lib/fips"));

                // Targets left by an earlier run are replaced.
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bc-fips.jar"),
                    Paths.get(serverHome + File.separator + "lib/fips/bc-fips.jar"), REPLACE_EXISTING);
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bctls-fips.jar"),
                    Paths.get(serverHome + File.separator + "lib/fips/bctls-fips.jar"), REPLACE_EXISTING);
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bcpkix-fips.jar"),
                    Paths.get(serverHome + File.separator + "lib/fips/bcpkix-fips.jar"), REPLACE_EXISTING);
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bcutil-fips.jar"),
                    Paths.get(serverHome + File.separator + "lib/fips/bcutil-fips.jar"), REPLACE_EXISTING);

                // The two config files go to conf, next to the jars placed under lib/fips.
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/fips.security"),
                    Paths.get(serverHome + File.separator + "conf/fips.security"), REPLACE_EXISTING);
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/fips_wrapper.conf"),
                    Paths.get(serverHome + File.separator + "conf/fips_wrapper.conf"), REPLACE_EXISTING);
            }
            catch (IOException e) {
                // A failure on any one copy stops the rest; files copied before it stay in place.
                LOG.severe(e.getMessage());
                throw new RuntimeException(
                    "Exception occured while configuring FIPS jre configuration : " + e.getMessage());
            }
        }
    }

    @Override
    public void configureTomcat() {
        // Only logs at severe level; nothing is configured.
        LOG.severe("yet to implement");
    }

    @Override
    public void configureSecureConnection() {
        // Same as configureTomcat: only a log entry.
        LOG.severe("yet to implement");
    }

    /**
     * Method to append the String value in given file.
     *
     * @param fileName String with full path of the file.
     * @param data String to be appended in file.
     */
    private static void appendFile(String fileName, String data) {
        // The whole file is read as ISO-8859-1 lines and compared with exact string equality, so a
        // line that differs only in spacing counts as new.
        Path p = Paths.get(fileName);
        // APPEND without CREATE requires the file to exist; a missing file is only logged as a
        // warning. A line that the file already holds is not appended again.
        try (BufferedWriter writer = Files.newBufferedWriter(p, StandardOpenOption.APPEND)) {
            if (!Files.readAllLines(p, StandardCharsets.ISO_8859_1).contains(data)) {
                // The newline comes before the data, so the appended line starts on its own line
                // even when the file has no trailing newline.
                writer.newLine();
                writer.write(data);
            }
        }
        catch (IOException ioe) {
            LOG.log(Level.WARNING, "IOException while appending content to a file:", ioe);
        }
    }

    /**
     * Reads the existing properties, sets only the algorithm key, and writes the whole file back,
     * so other keys survive. Any failure is logged and the caller carries on.
     */
    private void handleCustomAttr(String value) {
        try {
            File file = new File(serverHome + File.separator + "conf" + File.separator + "CustomAttr" + File.separator
                + "dynamic.attr");

            // Create the parent directory if necessary
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    LOG.log(Level.WARNING, "Failed to create directory: {0}", parentDir.getAbsolutePath());
                    // Continue with the operation rather than throwing an exception
                }
            }

            // Both loadColdStartConfiguration and updatePasswordHash set this key to
            // PBKDF2WithHmacSHA512.
            String key = "AaaPassword.ALGORITHM.defaultvalue";

            Properties properties = new Properties();
            // Create the file if it does not exist and load properties from it
            file.createNewFile();
            try (FileInputStream fis = new FileInputStream(file)) {
                // Everything is loaded into memory before the FileOutputStream below truncates the
                // file, so opening it for output while this stream is open loses nothing.
                properties.load(fis);
                // Update the key-value pair in the properties object
                properties.setProperty(key, value);

                // Write the updated properties back to the file
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // Passing a null comment means store writes no comment line of its own, but it
                    // still adds its timestamp line, and comments from the old file are dropped.
                    properties.store(fos, null);
                }
            }

        }
        catch (Exception e) {
            LOG.log(Level.WARNING, "IOException while appending content to a file:", e);
            // Log the error but don't throw an exception that would stop the process
        }
    }

    /**
     * Empty hook; nothing runs before handling.
     */
    @Override
    public void preHandle() {
    }

    /**
     * Empty hook; nothing runs after handling.
     */
    @Override
    public void postHandle() {
    }
}
