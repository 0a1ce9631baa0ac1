/*
 * Maps session attendance JSON into the sessionattendances table and reads the users marked as
 * speakers for one occurrence by joining that table with users. The mapping is built once and
 * cached in a static field.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.util.ArrayList;

public class RC2SessionAttendance {
    private static JsonToDatabaseModelMapping mapping = null;

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("sessionattendances", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "sessionattendanceid");
            mapping.mapJsonKeyToColumn("user_id", "userid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("invite_id", "inviteid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("status", "status", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("occurrence_id", "occurrenceid", JsonPropertyMapping.ExpectedJsonType.Number);
            // The speaker flag lands in isspeaker, which getSessionSpeakers compares with 1.
            mapping.mapJsonKeyToColumn("speaker", "isspeaker", JsonPropertyMapping.ExpectedJsonType.Boolean);
        }
        return mapping;
    }

    /**
     * Returns one RC2User per matching attendance row, in cursor order; with no speakers the list
     * is empty rather than null, and a user with two speaker rows for the occurrence appears
     * twice.
     */
    public static ArrayList<RC2User> getSessionSpeakers(int occurrenceId) {
        String query = "SELECT " +
            String.format("users.* ") +

            "FROM " +
            String.format("%s users ", "users") +

            "JOIN " +
            String.format("%s sessionattendances ON ", "sessionattendances") +
            String.format("users.%s = sessionattendances.%s ", "userid", "userid") +

            "WHERE " +
            String.format("sessionattendances.%s = %d AND sessionattendances.%s = 1",
                "occurrenceid",
                occurrenceId,
                "isspeaker");

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);

        ArrayList<RC2User> users = new ArrayList<>();
        // The wrapper reads whatever row the cursor is on, so each RC2User is built from the row
        // reached by the preceding moveToFirst or moveToNext.
        WonderfulCursorWrapper wrapper = new WonderfulCursorWrapper(cursor);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                users.add(new RC2User(wrapper));
                cursor.moveToNext();
            }
        }

        cursor.close();

        return users;
    }
}
