/*
 * Reads every metadata row whose fieldtype is hashtag and returns its value with a leading # in
 * query order, or an empty list when none match; the cursor is closed before returning.
 */
package com.pridenor.hello.models;

import android.database.Cursor;

import com.pridenor.rc2module.database.RC2DatabaseHelper;

import java.util.ArrayList;

/**
 * A utility class to query hashtags in the local database
 */

public class HashTags {

    public static ArrayList<String> getHashtags() {
        String PROFILE_FIELD_METADATA_QUERY = String.format("SELECT metadata.%s ", "value") +
                String.format("FROM %s metadata ", "metadata") +
                String.format("WHERE metadata.%s = 'hashtag'", "fieldtype");

        // Runs against the shared database on each call; nothing is cached.
        Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(PROFILE_FIELD_METADATA_QUERY, null);

        ArrayList<String> returnArray = new ArrayList<>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                returnArray.add("#" + c.getString(0));
                c.moveToNext();
            }
        }
        c.close();

        return returnArray;
    }
}
