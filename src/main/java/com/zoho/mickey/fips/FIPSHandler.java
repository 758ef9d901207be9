package com.zoho.mickey.fips;

/**
 * Called by the host server's FIPS step to switch an installation into FIPS mode.
 */
public interface FIPSHandler {
    /** Called before any other step. */
    void preHandle();

    /** Reads the database settings, refuses those that FIPS mode cannot use and brings up persistence. */
    void init(boolean isColdStart) throws Exception;

    /** Writes the FIPS settings that a first start picks up. */
    void loadColdStartConfiguration();

    /** Makes PBKDF2WithHmacSHA512 the password hashing default and generates a new hashing key. */
    void updatePasswordHash();

    /** Gives the database users strong passwords hashed with scram-sha-256. */
    void configureDB();

    /** Installs the FIPS security providers and their configuration for the JRE. */
    void configureJRE();

    /** Configures the web server for FIPS mode. */
    void configureTomcat();

    /** Configures secure connections for FIPS mode. */
    void configureSecureConnection();

    /** Called after every other step. */
    void postHandle();
}
