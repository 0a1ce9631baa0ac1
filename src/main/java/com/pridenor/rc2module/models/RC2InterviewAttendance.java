/*
 * Configures, once, the JSON-to-database mapping for the slotattendances table, which links users
 * to interview slots and occurrences. Nested slot and occurrence objects are reduced to their id,
 * with a flat numeric key given as the fallback for each. Unlike the interview and field answer
 * mappings, it uses the UPDATE policy.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the junction table that links the interviews to the slots and the users
 */
public class RC2InterviewAttendance {

    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("slotattendances", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);

            mapping.mapJsonNumberToPrimaryKeyColumn("id", "interviewattendanceid");
            mapping.mapJsonKeyToColumn("user_id", "userid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("invite_id", "inviteid", JsonPropertyMapping.ExpectedJsonType.Number);
            // For a null slot object the handler returns the string "null_check" instead of null,
            // a value distinct from the null returned when the object has no numeric id. slot_id
            // is passed as the fallback key.
            mapping.mapJsonKeyToColumnWithTransformationAndFallback("interview_slot", "interviewslotid", JsonPropertyMapping.ExpectedJsonType.Json, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object input) {
                    if(input == null) {
                        return "null_check";
                    }
                    JSONObject valueObject = (JSONObject) input;
                    int returnInt = 0;
                    try {
                        returnInt = valueObject.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                    return returnInt;
                }
            }, "slot_id", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("status", "status", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumnWithTransformationAndFallback("interview_schedule_occurrence", "interviewoccurrenceid", JsonPropertyMapping.ExpectedJsonType.Json, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object input) {
                    if(input == null) {
                        return "null_check";
                    }
                    JSONObject valueObject = (JSONObject) input;
                    // optInt returns 0 rather than throwing when id is missing or not numeric, so,
                    // unlike the slot handler, a malformed occurrence object is stored as 0.
                    return valueObject.optInt("id");
                }
            }, "occurrence_id", JsonPropertyMapping.ExpectedJsonType.Number);
        }
        return mapping;
    }
}
