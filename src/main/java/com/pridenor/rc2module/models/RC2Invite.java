/*
 * Lazily builds and caches one mapping that writes invite JSON into the invites table under the
 * UPDATE policy, keyed by the JSON number id. The nested invited_user and event objects are each
 * reduced to their id, with invited_id and event_id passed as Number-typed fallback keys. The
 * remaining fields are copied into renamed columns.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RC2Invite {

    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("invites", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "inviteid");
            mapping.mapJsonKeyToColumn("invitor_id", "invitoruserid", JsonPropertyMapping.ExpectedJsonType.Number);
            // A missing value yields the marker string "null_check". A present object with no
            // usable integer id makes getInt throw, and the catch turns that into null.
            mapping.mapJsonKeyToColumnWithTransformationAndFallback("invited_user", "inviteduserid", JsonPropertyMapping.ExpectedJsonType.Json, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object value) {
                    if(value == null){
                        return "null_check";
                    }
                    try {
                        JSONObject invitedObj = (JSONObject) value;
                        return invitedObj.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }, "invited_id", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("invited_type", "invitedusertype", JsonPropertyMapping.ExpectedJsonType.String);
            // Unlike the invited_user handler, optInt returns 0 instead of throwing when id is
            // absent or not numeric. A malformed event object therefore stores 0 rather than null.
            mapping.mapJsonKeyToColumnWithTransformationAndFallback("event", "eventid", JsonPropertyMapping.ExpectedJsonType.Json, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object value) {
                    if(value == null){
                        return "null_check";
                    }

                    JSONObject eventObj = (JSONObject) value;
                    return eventObj.optInt("id");
                }
            }, "event_id",JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("invite_type", "type", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("status", "status", JsonPropertyMapping.ExpectedJsonType.String);
        }

        return mapping;
    }
}
