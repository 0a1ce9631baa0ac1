/*
 * Maps occurrence JSON records into the "eventoccurrences" table and looks up the latest
 * occurrence of an event. RC2Event's queries join this table through these Columns names, on
 * eventid. The two lookup methods use the same ordering by date descending, limited to one row.
 * They therefore read the same occurrence whenever an event's latest date is unique.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

import java.text.SimpleDateFormat;

public class RC2EventOccurrence implements Comparable<RC2EventOccurrence> {

    @Expose
    private String date;

    private static final SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("MMMM dd, yyyy");

    // Database mapping
    private static JsonToDatabaseModelMapping mapping;
    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping(
                    "eventoccurrences",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE
            );

            // The JSON "id" becomes the primary key, and event_id fills the eventid column that
            // links each row to an event.
            mapping.mapJsonNumberToPrimaryKeyColumn("id", Columns.OCCURRENCE_ID);
            mapping.mapJsonKeyToColumn("event_id", Columns.EVENT_ID, JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("date", Columns.DATE, JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("start_time", Columns.START_TIME, JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("end_time", Columns.END_TIME, JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("offset", Columns.OFFSET, JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("time_zone", Columns.TIME_ZONE, JsonPropertyMapping.ExpectedJsonType.String);
        }
        return mapping;
    }

    // Public methods
    public String getDate() { return this.date; }

    @Override
    public int compareTo(RC2EventOccurrence another) {
        // A null date on either side throws NullPointerException. For yyyy-MM-dd strings the
        // comparison follows calendar order.
        return this.date.compareTo(another.getDate());
    }

    /**
     * Returns an empty string when the event has no occurrences. The int is inserted with %d, so
     * only digits and a sign can reach the SQL.
     */
    public static String getTimeZoneForMostRecentOccurrence(int eventId){
        String query =  String.format("SELECT eo.%s ", Columns.TIME_ZONE);
        query += String.format( "FROM %s eo ", "eventoccurrences");
        query += String.format( "WHERE eo.%s = %d ", Columns.EVENT_ID, eventId);
        query += String.format(  "ORDER BY eo.%s DESC ", Columns.DATE);
        query += "LIMIT 1";
        SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();

        Cursor c = db.rawQuery(query, null);
        String timezone = "";
        if (c.moveToFirst()){
            timezone = c.getString(0);
        }
        c.close();
        return timezone;
    }

    /** The offset (e.g. -500) of the same occurrence as getTimeZoneForMostRecentOccurrence; 0 when none. */
    public static int getOffsetForMostRecentOccurrence(int eventId){
        // Passes the event id as a bound argument instead of formatting it into the SQL text.
        Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(String.format("SELECT %s FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT 1",
                Columns.OFFSET, "eventoccurrences", Columns.EVENT_ID, Columns.DATE), new String[]{String.valueOf(eventId)});
        // Falls back to 0 when there is no occurrence row.
        int offset = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return offset;
    }

    // Database column names
    public class Columns {
        public static final String OCCURRENCE_ID = "eventoccurrenceid";
        public static final String EVENT_ID = "eventid";
        public static final String DATE = "date";
        public static final String START_TIME = "starttime";
        public static final String END_TIME = "endtime";
        public static final String OFFSET = "offset";
        public static final String TIME_ZONE = "timezone";
    }
}
