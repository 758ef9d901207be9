// Stand-in for the host framework's PostgresDBAdapter.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.util.Properties;

public class PostgresDBAdapter extends DBAdapter {
    public PostgresDBAdapter(Properties dbProps) {
        super(dbProps);
    }
}
