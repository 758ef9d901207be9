package com.zoho.mickey.fips;

import com.adventnet.persistence.internal.AppResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Stream;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The cluster of stubs/with-postgres lives for the whole run; the warm start changes its passwords, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefaultFIPSHandlerTest {
    /**
     * The Postgres cluster must be listening here with a fipsdb database before any test runs.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:55432/fipsdb";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path home;

    /** A handler on a fresh copy of stubs/server-home, with each "file", "key=value" pair added to its settings. */
    private DefaultFIPSHandler handler(String... settings) throws IOException {
        // Each call makes a new copy and repoints home, so read() and later paths refer to the
        // newest handler.
        home = tmp.newFolder().toPath();
        Path sample = Paths.get("stubs", "server-home");
        // The first path walked is the sample folder itself. Parents come before their children,
        // so each directory exists before its files are copied.
        try (Stream<Path> files = Files.walk(sample).skip(1)) {
            for (Path p : (Iterable<Path>)files::iterator) {
                Files.copy(p, home.resolve(sample.relativize(p).toString()));
            }
        }
        // Settings come in file/value pairs, and an odd count throws. The leading newline keeps
        // the value off the file's last line. A key given again overrides the sample's value when
        // the file is loaded as properties.
        for (int i = 0; i < settings.length; i += 2) {
            Files.write(home.resolve(settings[i]), ("\n" + settings[i + 1]).getBytes(), StandardOpenOption.APPEND);
        }
        // The stubs resolve every path from this static on each call.
        AppResources.SERVER_HOME = home.toString();
        return new DefaultFIPSHandler();
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(home.resolve(file)));
    }

    private static boolean logsIn(String user, String password) {
        try (Connection con = DriverManager.getConnection(URL, user, password)) {
            return true;
        }
        catch (SQLException e) {
            // Only a wrong password counts as a refused login; any other failure fails the test.
            assertEquals("28P01", e.getSQLState());
            return false;
        }
    }

    /** Runs sql as user and returns the first column of its first row, if it has one. */
    private static String sql(String user, String password, String sql) throws SQLException {
        try (Connection con = DriverManager.getConnection(URL, user, password);
             Statement st = con.createStatement()) {
            // Statements that return no result set, such as CREATE ROLE, give null.
            ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
            return rs != null && rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void coldStartWritesTheFIPSConfiguration() throws Exception {
        DefaultFIPSHandler handler = handler();
        Files.createDirectories(home.resolve("conf/CustomAttr"));
        Files.write(home.resolve("conf/CustomAttr/dynamic.attr"), "Other.KEY=kept\n".getBytes());
        // With no trailing newline, the exact match below checks that the handler adds its own
        // line break.
        String params = read("conf/database_params.conf").trim();
        Files.write(home.resolve("conf/database_params.conf"), params.getBytes());

        handler.init(true);
        handler.loadColdStartConfiguration();

        String attr = read("conf/CustomAttr/dynamic.attr");
        assertTrue(attr, attr.contains("AaaPassword.ALGORITHM.defaultvalue=PBKDF2WithHmacSHA512\n"));
        assertTrue(attr, attr.contains("Other.KEY=kept\n"));
        assertEquals(params + "\ndb.default.authmode = scram-sha-256", read("conf/database_params.conf"));
        assertTrue(read("tools/fips/conf/fips.security").endsWith("\nsecurerandom.source=file:/dev/urandom"));
        for (String jar : new String[] {"bc-fips", "bctls-fips", "bcpkix-fips", "bcutil-fips"}) {
            assertTrue(jar, Files.exists(home.resolve("lib/fips/" + jar + ".jar")));
        }
        assertEquals(read("tools/fips/conf/fips_wrapper.conf"), read("conf/fips_wrapper.conf"));

        // A second run on the same server home replaces what the first one installed, and appends nothing again.
        String security = read("tools/fips/conf/fips.security");
        // Installing again must give one copy of the bundled settings, not two.
        handler.configureJRE();
        assertEquals(security, read("conf/fips.security"));

        // Without a bundled JRE nothing is installed.
        handler = handler();
        // The folder must be empty before Files.delete removes it.
        Files.delete(home.resolve("jre/release"));
        Files.delete(home.resolve("jre"));
        handler.configureJRE();
        assertFalse(Files.exists(home.resolve("lib/fips")));
        assertFalse(Files.exists(home.resolve("conf/fips.security")));
    }

    @Test
    public void initRefusesWhatFIPSModeCannotUse() throws Exception {
        String params = "conf/database_params.conf";
        try {
            // At 15 characters this is refused; the 16-character password below passes, so 16 is
            // the minimum.
            handler(params, "superuser_pass=Postgres@Insta1").init(true);
            fail("a superuser_pass of 15 characters passed");
        }
        catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("SuperUser password length"));
        }
        handler(params, "superuser_pass=Postgres@Install").init(true);

        String mssql = "conf/persistence-configurations.conf";
        try {
            // The SQL Server check runs on a warm start: 12.0 is refused and 13.0 passes.
            handler(mssql, "DBName=mssql", params, "version=12.0").init(false);
            fail("SQL Server 12.0 passed");
        }
        catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("MsSQL version 2014"));
        }
        handler(mssql, "DBName=mssql", params, "version=13.0").init(false);
    }

    @Test
    public void updatePasswordHashFailsWithoutAaaPassword() throws Exception {
        // The postgres database has no aaapassword table.
        DefaultFIPSHandler handler = handler("conf/database_params.conf", "url=" + URL.replace("fipsdb", "postgres"));
        handler.init(false);
        try {
            handler.updatePasswordHash();
            fail("the AaaPassword table is missing, yet the update passed");
        }
        catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"aaapassword\" does not exist"));
        }
        // A failed update must not leave a new hashing key behind.
        assertFalse(Files.exists(home.resolve("conf/password_hashing.key")));
    }

    @Test
    public void modifyAlgorithmWithUnknownSuperUserPasswordLogsAndReturns() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler log = new StreamHandler(out, new SimpleFormatter());
        Logger.getLogger(DefaultFIPSHandler.class.getName()).addHandler(log);
        DefaultFIPSHandler handler = handler();
        handler.init(false);
        // This must log and return rather than throw.
        handler.modifyPostgresUserAlgorithm("fipsuser", "Fips@123");
        log.flush();
        assertTrue(out.toString(), out.toString().contains("algorithm for the user : fipsuser"));
    }

    @Test
    public void zWarmStartMovesTheDatabaseToFIPS() throws Exception {
        // A second superuser can still read pg_authid after the warm start changes the postgres
        // password.
        sql("postgres", "Postgres@123", "CREATE ROLE auditor SUPERUSER LOGIN PASSWORD 'Auditor@123'");
        DefaultFIPSHandler handler = handler();

        handler.init(false);
        handler.updatePasswordHash();
        handler.configureDB();

        // configureDB stores the new password back into dbProps.
        String password = handler.dbProps.getProperty("password");
        assertTrue(password, password.length() >= 16);
        assertEquals("'PBKDF2WithHmacSHA512'::character varying", sql("fipsuser", password, "SELECT column_default"
            + " FROM information_schema.columns WHERE table_name = 'aaapassword' AND column_name = 'algorithm'"));
        assertTrue(Files.exists(home.resolve("conf/password_hashing.key")));
        // None of the old passwords may work after configureDB.
        assertFalse(logsIn("fipsuser", "Fips@123"));
        assertFalse(logsIn("replicator", "Repl@123"));
        assertFalse(logsIn("postgres", "Postgres@123"));
        String stored = "SELECT rolpassword FROM pg_authid WHERE rolname = ";
        assertTrue(sql("auditor", "Auditor@123", stored + "'postgres'").startsWith("SCRAM-SHA-256$"));

        handler.modifyPostgresUserAlgorithm("fipsuser", password);
        assertTrue(sql("auditor", "Auditor@123", stored + "'fipsuser'").startsWith("SCRAM-SHA-256$"));
    }
}
