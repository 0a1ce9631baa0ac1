/*
 * Lazily builds and caches one mapping that writes interview occurrence JSON into the
 * interviewoccurrences table under the INSERT policy, keyed by the JSON number id. The nested
 * interview_schedule object is reduced to its id for the interviewid column, with
 * interview_schedule_id passed as a Number-typed fallback key. The date and sorting fields are
 * copied across under the same column names.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RC2InterviewOccurrence {

    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping(){
        if(mapping == null){
            mapping = new JsonToDatabaseModelMapping("interviewoccurrences", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "interviewoccurrenceid");
            // A missing value yields the marker string "null_check" rather than null. A present
            // object whose id is absent or not an integer makes getInt throw JSONException, which
            // is caught and turned into null.
            mapping.mapJsonKeyToColumnWithTransformationAndFallback("interview_schedule", "interviewid", JsonPropertyMapping.ExpectedJsonType.Json, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object value) {
                    if(value == null){
                        return "null_check";
                    }

                    JSONObject object = (JSONObject)value;
                    try {
                        return object.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }, "interview_schedule_id", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("date", "date", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("sorting", "sorting", JsonPropertyMapping.ExpectedJsonType.Number);
        }

        return mapping;
    }
}
