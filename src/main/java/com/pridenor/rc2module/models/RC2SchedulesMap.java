/*
 * Maps each event's interview_schedules array into one eventschedules row that holds the event id
 * and a comma-separated list of interview ids. getInterviewsByEventId reads that list back. The
 * mapping is built once and cached.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RC2SchedulesMap {

    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping(){
        if(mapping == null){
            mapping = new JsonToDatabaseModelMapping("eventschedules", RC2DatabaseHelper.sharedDatabase, JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "eventid");
            // Reduces the array to its ids: [{"id":4},{"id":9}] becomes "4,9" and an empty array
            // becomes "". A null value stays null. If an element has no integer id, getInt throws,
            // and the ids gathered so far are still joined.
            mapping.mapJsonKeyToColumnWithTransformation("interview_schedules", "interviewids", JsonPropertyMapping.ExpectedJsonType.JsonArray, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object value) {
                    if(value == null){
                        return null;
                    }

                    ArrayList<Integer> interviewIds = new ArrayList<>();
                    try {
                        JSONArray interviewsJson = (JSONArray) value;
                        if(interviewsJson.length() > 0) {
                            for (int i = 0; i < interviewsJson.length(); i++) {
                                interviewIds.add(interviewsJson.optJSONObject(i).getInt("id"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return TextUtils.join(",", interviewIds);
                }
            });
        }
        return mapping;
    }

    /**
     * Returns the stored comma-separated ids for the event, or "" when the event has no row. Only
     * the first matching row is read.
     */
    public static String getInterviewsByEventId(int eventId){
        String query = String.format("SELECT eventschedules.%s FROM %s eventschedules WHERE eventschedules.%s = %s", "interviewids", "eventschedules", "eventid", eventId);
        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);
        String interviewIds;
        if(cursor.moveToFirst()){
            interviewIds = cursor.getString(0);
        }
        else{
            interviewIds = "";
        }
        cursor.close();
        return interviewIds;
    }
}
