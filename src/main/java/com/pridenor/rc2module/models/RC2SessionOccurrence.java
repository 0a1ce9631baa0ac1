/*
 * Maps session occurrence JSON into the sessionoccurrences table, where each occurrence is one
 * dated instance of a session linked by sessionid. getSesssion in RC2Session starts from this
 * table and reads date, banneruri and sorting from it.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

public class RC2SessionOccurrence {
    private static JsonToDatabaseModelMapping mapping = null;

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("sessionoccurrences", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            // The JSON id becomes sessionoccurrenceid, the value that RC2Session.getSesssion and
            // isUserAttending take as their occurrence id.
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "sessionoccurrenceid");
            mapping.mapJsonKeyToColumn("event_session_id", "sessionid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("date", "date", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("sorting", "sorting", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumnPreserveNull("session_banner", "banneruri", JsonPropertyMapping.ExpectedJsonType.String);
        }
        return mapping;
    }
}
