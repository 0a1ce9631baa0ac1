/*
 * Describes how condition JSON records map onto the conditions table. objectMapping builds the
 * mapping on its first call, caches it statically and returns the same instance afterwards. Rows
 * are keyed by the JSON id and store each condition's owner type and owner id.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

public class RC2Conditions {

    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("conditions", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);

            mapping.mapJsonNumberToPrimaryKeyColumn("id", "conditionid");

            mapping.mapJsonKeyToColumn("owner_type", "ownertype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("owner_id", "ownerid", JsonPropertyMapping.ExpectedJsonType.Number);
        }

        return mapping;
    }
}
