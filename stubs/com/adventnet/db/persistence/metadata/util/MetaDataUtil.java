// Stand-in for the host framework's MetaDataUtil; there is no metadata store.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;

public class MetaDataUtil {
    public static TableDefinition getTableDefinitionByName(String tableName) {
        return new TableDefinition();
    }
}
