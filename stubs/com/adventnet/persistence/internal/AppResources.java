// Stand-in for the host framework's AppResources.
package com.adventnet.persistence.internal;

public class AppResources {
    public static String SERVER_HOME = System.getProperty("server.home");
}
