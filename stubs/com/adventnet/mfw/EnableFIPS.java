// Stand-in for the host server's FIPS step: creates the handler and calls it as the host does.
package com.adventnet.mfw;

import com.zoho.mickey.fips.DefaultFIPSHandler;
import com.zoho.mickey.fips.FIPSHandler;

public class EnableFIPS {
    public static void main(String[] args) throws Exception {
        boolean isColdStart = "cold".equals(args[0]);
        if (!isColdStart && !"warm".equals(args[0])) {
            throw new IllegalArgumentException("Usage: EnableFIPS cold|warm");
        }
        FIPSHandler handler = new DefaultFIPSHandler();
        handler.preHandle();
        handler.init(isColdStart);
        if (isColdStart) {
            handler.loadColdStartConfiguration();
        }
        else {
            handler.updatePasswordHash();
            handler.configureDB();
            handler.configureJRE();
        }
        handler.configureTomcat();
        handler.configureSecureConnection();
        handler.postHandle();
        System.out.println("FIPS mode configured");
    }
}
