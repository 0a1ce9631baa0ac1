/*
 * Stores, for each event, the ids of its sessions as one comma-separated string in the
 * eventsessions table, and reads that string back by event id. The transformation below flattens
 * the event_sessions array into that string before it is written.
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

public class RC2SessionsMap {
    private static JsonToDatabaseModelMapping mapping = null;

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("eventsessions", RC2DatabaseHelper.sharedDatabase, JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "eventid");
            // For an event_sessions array of [{"id":4},{"id":9}] the stored value is "4,9"; an
            // empty array gives an empty string and a null input stays null.
            mapping.mapJsonKeyToColumnWithTransformation("event_sessions", "sessionids", JsonPropertyMapping.ExpectedJsonType.JsonArray, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object input) {
                    if (input == null) {
                        return null;
                    }

                    ArrayList<Integer> sessionIds = new ArrayList<>();

                    try {
                        JSONArray jsonArray = (JSONArray)input;
                        if (jsonArray.length() > 0 ) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                sessionIds.add(jsonArray.optJSONObject(i).getInt("id"));
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException, such as an element without id, stops the loop but keeps
                        // the ids already collected: [{"id":4},{"x":1}] yields "4".
                        e.printStackTrace();
                    }

                    return TextUtils.join(",", sessionIds);
                }
            });
        }
        return mapping;
    }

    public static String getSessionsByEventId(int eventId) {
    	String query =
        		String.format("SELECT eventsessions.%s FROM %s eventsessions WHERE eventsessions.%s = %s",
        				"sessionids",
        				"eventsessions",
        				"eventid",
        				eventId);

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);

        // Returns an empty string when the event has no row; callers split the comma-separated ids
        // themselves.
        String ids = "";
        if (cursor.moveToFirst()) {
            ids = cursor.getString(0);
        }

        cursor.close();

        return ids;
    }
}
