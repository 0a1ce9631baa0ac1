/*
 * Represents one interview occurrence and slot as a schedule item, filled from a query row, and
 * supplies the lazily built mapping that stores interview JSON in the interviews table. The two
 * static queries read the shared database directly. One lists the users attending a given
 * occurrence and slot. The other loads a single interview for an occurrence, optionally narrowed
 * by slot and attending user. Both build their SQL by string concatenation, wrap the raw Cursor in
 * a WonderfulCursorWrapper to build model objects, and close the cursor before returning.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the core information about an interview
 */
public class RC2Interview extends RC2ScheduleItem implements Serializable {

    private static JsonToDatabaseModelMapping mapping;

    private Integer scheduleId;
    private String description;
    private Integer groupId;
    private Integer slotId;

    public RC2Interview(WonderfulCursorWrapper cursor) {
        scheduleId = (Integer) cursor.valueForColumnName("interviewid");
        name = (String) cursor.valueForColumnName("name");
        location = (String) cursor.valueForColumnName("location");
        description = (String) cursor.valueForColumnName("description");
        startTime = (String) cursor.valueForColumnName("starttime");
        endTime = (String) cursor.valueForColumnName("endtime");
        String firstName = (String) cursor.valueForColumnName("firstname");
        String lastName = (String) cursor.valueForColumnName("lastname");
        // scheduledWith is "First Last" only when both name columns are non-null; if either is
        // missing it is the empty string, not a partial name.
        scheduledWith = firstName != null && lastName != null ? firstName + " " + lastName : "";
        totalSlots = (Integer) cursor.valueForColumnName("totalslots");
        filledSlots = (Integer) cursor.valueForColumnName("filledslots");
        date = (String) cursor.valueForColumnName("date");
        occurenceId = (Integer) cursor.valueForColumnName("interviewoccurrenceid");
        slotId = (Integer) cursor.valueForColumnName("interviewslotid");
        // Every interview built here is typed SCHEDULE, regardless of the row.
        type = ScheduleType.SCHEDULE;
        sorting = (Integer) cursor.valueForColumnName("sorting");
        groupId = (Integer) cursor.valueForColumnName("groupid");
    }

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            // Uses the INSERT update policy for the interviews table; this block runs only on the
            // first call and the result is reused.
            mapping = new JsonToDatabaseModelMapping("interviews", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "interviewid");
            // The no-location default is read from string resources, so RC2Module.getContext()
            // must already return a context the first time this mapping is built.
            mapping.mapJsonStringToColumn("location", "location", RC2Module.getContext().getString(R.string.schedule_no_location));
            mapping.mapJsonStringToColumn("description", "description", "No description.");
            mapping.mapJsonStringToColumnWithFallback("name", "alternate_name", "name");
            // The group arrives as a nested JSON object, and only its id is stored in groupid. For
            // {"id": 42} the stored value is 42, while a null input or an object whose id is
            // missing or not numeric yields null.
            mapping.mapJsonKeyToColumnWithTransformation("interview_schedule_group", "groupid", JsonPropertyMapping.ExpectedJsonType.Json, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object input) {
                    if(input != null) {
                        JSONObject json = (JSONObject) input;
                        int returnInt = 0;
                        try {
                            returnInt = json.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                        return returnInt;
                    }
                    return null;
                }
            });
        }
        return mapping;

    }

    /**
     * Unboxes scheduleId, so a row without an interview id makes this throw NullPointerException.
     */
    public int getInterviewId() {
        return scheduleId;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public Integer getOccurenceId() {
        return occurenceId;
    }

    public Integer getSlotId() {
        return slotId;
    }

    /**
     * Retrieves a list of users who are attending the occurrance of an interview, for a specific slot
     * @param interviewOccurrenceId the database id value of the occurrance
     * @param interviewSlotId the database id value of the slot
     * @param userType the type of user being retrieved
     * @return a collection of the users who were returned from the database
     */
    public static ArrayList<RC2User> getAttendeesForInterview(int interviewOccurrenceId, int interviewSlotId, String userType) {
        // Joins each user to their attendance rows and keeps only those for the given occurrence,
        // slot and user type.
        String query = "SELECT user.userid" +
                ", user.firstname" +
                ", user.lastname" +
                ", user.phone" +
                ", user.email" +
                ", user.profilepic" +
                ", user.usertype" + " ";
        query += "FROM users user ";
        query += "JOIN slotattendances interviewattendance ON user.userid = interviewattendance.userid ";
        query += "WHERE interviewattendance.interviewoccurrenceid = " + interviewOccurrenceId + " ";
        query += "AND interviewattendance.interviewslotid = " + interviewSlotId + " ";
        // escape quotes so the user type stays a single SQL string literal
        query += "AND user.usertype = '" + String.valueOf(userType).replace("'", "''") + "'";

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);

        ArrayList<RC2User> users = new ArrayList<RC2User>();

        // The wrapper shares the cursor, so each new RC2User reads whichever row the cursor is on.
        // An empty result skips the loop and returns an empty list.
        WonderfulCursorWrapper cursorWrapper = new WonderfulCursorWrapper(cursor);
        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                RC2User user = new RC2User(cursorWrapper);
                users.add(user);
                cursor.moveToNext();
            }
        }
        // The cursor is closed only after all rows have been copied into RC2User objects.
        cursor.close();
        return users;
    }

    /**
     * Gets the interview for an occurrence, optionally limited to a slot and an attending user
     * @param interviewOccurrenceId the database id value of the occurrence
     * @param interviewSlotId the database id value of the slot, or null
     * @param userId the database id value of the attending user, or null
     * @return the first matching interview, or null if none was found
     */
    public static RC2Interview getInterview(int interviewOccurrenceId, Integer interviewSlotId, Integer userId) {
        // Starts from the occurrence and left-joins its interview, that interview's slots, and
        // attendance rows matching both occurrence and slot. One occurrence can therefore yield a
        // row per slot and attendee.
        String query = "SELECT "
                + "interviews.interviewid"
                + ", interviews.name"
                + ", interviews.location"
                + ", interviews.description"
                + ", interviewslots.starttime"
                + ", interviewslots.endtime"
                + ", interviewoccurrences.interviewoccurrenceid"
                + ", interviewoccurrences.date"
                + ", interviewslots.interviewslotid" + " ";
        query += "FROM interviewoccurrences interviewoccurrences ";
        query += "LEFT JOIN interviews interviews ON interviewoccurrences.interviewid = interviews.interviewid ";
        query += "LEFT JOIN interviewslots interviewslots ON interviews.interviewid = interviewslots.interviewid ";
        query += "LEFT JOIN slotattendances slotattendances ON ";
        query += "interviewoccurrences.interviewoccurrenceid = slotattendances.interviewoccurrenceid ";
        query += "AND interviewslots.interviewslotid = slotattendances.interviewslotid ";
        query += "WHERE interviewoccurrences.interviewoccurrenceid = " + interviewOccurrenceId + "  ";
        if (interviewSlotId != null) {
            query += "AND interviewslots.interviewslotid = " + interviewSlotId + " ";
        }
        // Filtering on slotattendances.userid drops rows with no matching attendance, so with a
        // userId only slots that user attends remain.
        if (userId != null) {
            query += "AND slotattendances.userid = " + userId + " ";
        }
        // Sorted so that the first row, the only one read below, is the earliest slot by date and
        // start time.
        query += "ORDER BY interviewoccurrences.date, interviewslots.starttime";

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);

        RC2Interview interview = null;
        WonderfulCursorWrapper cursorWrapper = new WonderfulCursorWrapper(cursor);
        // Only the first row is turned into an interview; an empty result leaves null.
        if(cursor.moveToFirst()) {
            interview = new RC2Interview(cursorWrapper);
        }

        cursor.close();

        return interview;
    }

}
