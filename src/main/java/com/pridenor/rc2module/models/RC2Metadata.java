/*
 * Lazily builds and caches one mapping that writes metadata JSON into the metadata table under the
 * INSERT policy, keyed by the JSON number id. Each row ties a string key and value to an owner
 * identified by id and type. The JSON key field lands in the fieldtype column.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

public class RC2Metadata {
    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping(){
        if(mapping == null){
            mapping = new JsonToDatabaseModelMapping("metadata", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "metadataid");
            mapping.mapJsonKeyToColumn("owner_id", "ownerid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("owner_type", "ownertype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("key", "fieldtype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("value", "value", JsonPropertyMapping.ExpectedJsonType.String);
        }

        return mapping;
    }
}
