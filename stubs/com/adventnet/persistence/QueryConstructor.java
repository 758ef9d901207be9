// Stand-in for the host framework's QueryConstructor.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class QueryConstructor {
    public static SelectQuery get(String tableName, Criteria criteria, String[] columns) {
        return new SelectQuery(tableName, criteria, columns);
    }
}
