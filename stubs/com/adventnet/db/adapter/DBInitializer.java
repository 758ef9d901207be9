// Stand-in for the host framework's DBInitializer.
package com.adventnet.db.adapter;

public interface DBInitializer {
    String getVersion();
}
