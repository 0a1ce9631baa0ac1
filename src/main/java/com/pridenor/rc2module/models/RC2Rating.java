/*
 * Maps session rating JSON into the sessionratings table under the UPDATE policy, and reads a
 * single stored rating back by occurrence id. The JSON rated_id becomes the occurrenceid column
 * that getRating filters on, so lookups go by the rated item's id rather than the rating id.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

public class RC2Rating {
    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping(){
        if(mapping == null){
            mapping = new JsonToDatabaseModelMapping("sessionratings", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "ratingid");
            mapping.mapJsonKeyToColumn("user_id", "user_id", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("rated_type", "ratedtype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("rated_id", "occurrenceid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("rating", "rating", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumnPreserveNull("feedback", "feedback", JsonPropertyMapping.ExpectedJsonType.String);
        }

        return mapping;
    }

    private int ratingId;
    private int rating;
    private String feedback;

    /**
     * Only the three columns selected by getRating are read. A null id or rating becomes 0, while
     * feedback stays null when absent.
     */
    public RC2Rating(WonderfulCursorWrapper cursor){
        Object idObj = cursor.valueForColumnName("ratingid");
        Object ratingObj = cursor.valueForColumnName("rating");

        ratingId = idObj == null ? 0 : (int)idObj;
        feedback = (String)cursor.valueForColumnName("feedback");
        rating = ratingObj == null ? 0 : (int)ratingObj;
    }

    public int getRatingId(){
        return ratingId;
    }

    public int getRating(){
        return rating;
    }

    public String getFeedback(){
        return feedback;
    }

    //Returns null when no rating is stored for the occurrence
    public static RC2Rating getRating(Integer occurrenceId){
        // Selects exactly the columns the constructor reads. If several rows share the occurrence
        // id, only the first returned row is used. The cursor is closed after its values have been
        // copied into the object.
        String query = String.format("SELECT ratings.%s, ratings.%s, ratings.%s ", "rating", "feedback", "ratingid");

        query += String.format("FROM %s ratings ", "sessionratings");

        query += String.format("WHERE ratings.%s = %d ", "occurrenceid", occurrenceId);
        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);
        WonderfulCursorWrapper wrapper = new WonderfulCursorWrapper(cursor);
        RC2Rating rating = null;
        if(cursor.moveToFirst()) {
            rating = new RC2Rating(wrapper);
        }
        cursor.close();
        return rating;
    }
}
