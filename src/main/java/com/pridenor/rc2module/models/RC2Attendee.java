/*
 * Provides only the JSON-to-database mapping for the attendees table; the class holds no row data.
 * The user id column is filled from a nested "user" object, with a flat "user_id" number as the
 * fallback key. getAnnouncementsByEvent counts these rows by eventid.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

import org.json.JSONObject;

public class RC2Attendee {

    private static JsonToDatabaseModelMapping mapping;

    public RC2Attendee() {

    }

    public static JsonToDatabaseModelMapping objectMapping() {
        if (RC2Attendee.mapping == null) {
            RC2Attendee.mapping = new JsonToDatabaseModelMapping("attendees",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            RC2Attendee.mapping.mapJsonNumberToPrimaryKeyColumn("id", "attendeeid");
            RC2Attendee.mapping.mapJsonKeyToColumn("event_id", "eventid", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2Attendee.mapping.mapJsonKeyToColumn("deleted", "deleted", JsonPropertyMapping.ExpectedJsonType.Boolean);
            RC2Attendee.mapping.mapJsonKeyToColumnWithTransformationAndFallback("user",
                    "userid", JsonPropertyMapping.ExpectedJsonType.Json,
                    new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                        @Override
                        public Object execute(Object rawValue) {
                            // A missing user object yields the marker string "null_check" instead
                            // of an id.
                            if (rawValue == null) {
                                return "null_check";
                            }

                            // optInt returns 0 when the user object has no usable "id".
                            return ((JSONObject) rawValue).optInt("id");
                        }
                    }, "user_id", JsonPropertyMapping.ExpectedJsonType.Number);
        }
        return RC2Attendee.mapping;
    }
}
