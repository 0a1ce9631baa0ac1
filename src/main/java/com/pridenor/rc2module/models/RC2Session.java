/*
 * Session model for the schedule: it builds a session from one database row, describes how session
 * JSON is stored in the sessions table, and answers attendance questions with raw SQL on the
 * shared database. Rows are read through WonderfulCursorWrapper, so a lookup positions the cursor
 * before constructing. getSesssion returns at most one session, and isUserAttending only counts
 * matches.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;
import android.text.Html;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.io.Serializable;

public class RC2Session extends RC2ScheduleItem implements Serializable {

    private Integer sessionId;
    private String description;
    private String bannerUri;
    private Integer maxCandidates;
    private Integer maxStaff;
    private Boolean canHaveUnlimitedCandidates;
    private Boolean canHaveUnlimitedStaff;
    private Boolean shouldHideEndTime;

    /**
     * Slot counts taken from the filledcandidateslots and filledstaffslots columns, as opposed to
     * the max capacity limits above.
     */
    private Integer attachedCandidates;
    private Integer attachedStaff;
    
    private static JsonToDatabaseModelMapping mapping = null;

    /**
     * Reads every field from the row the wrapper's cursor currently points at, so the cursor must
     * already be positioned; each cast assumes the column yields an Integer or String.
     */
    public RC2Session(WonderfulCursorWrapper wrapper){
        super();
        this.sessionId = (Integer) wrapper.valueForColumnName("sessionid");
        this.name = (String) wrapper.valueForColumnName("name");
        this.startTime = (String) wrapper.valueForColumnName("starttime");
        this.endTime = (String) wrapper.valueForColumnName("endtime");

        this.maxCandidates = (Integer) wrapper.valueForColumnName("maxcandidates");
        this.maxStaff = (Integer) wrapper.valueForColumnName("maxstaff");
        // Flags are stored as integers: only 1 gives true, while 0, null or any other value gives
        // false, so these Boolean fields are never null.
        Integer tempInt = (Integer) wrapper.valueForColumnName("canhaveunlimitedcandidates");
        this.canHaveUnlimitedCandidates = tempInt != null && tempInt == 1;
        tempInt = (Integer) wrapper.valueForColumnName("canhaveunlimitedstaff");
        this.canHaveUnlimitedStaff = tempInt != null && tempInt == 1;
        tempInt = (Integer) wrapper.valueForColumnName("shouldhideendtime");
        this.shouldHideEndTime = tempInt != null && tempInt == 1;
        this.location = (String) wrapper.valueForColumnName("location");
        this.description = (String) wrapper.valueForColumnName("description");
        this.bannerUri = (String) wrapper.valueForColumnName("banneruri");
        
        this.type = ScheduleType.SESSION;

        this.attachedCandidates = (Integer) wrapper.valueForColumnName("filledcandidateslots");
        this.attachedStaff = (Integer) wrapper.valueForColumnName("filledstaffslots");
        this.signedInCount = (Integer) wrapper.valueForColumnName("signedincount");
        this.date = (String) wrapper.valueForColumnName("date");
        this.occurenceId = (Integer) wrapper.valueForColumnName("sessionoccurrenceid");
        this.offset = (Integer) wrapper.valueForColumnName("offset");
        this.timeZone = (String) wrapper.valueForColumnName("timezone");
        this.sorting = (Integer) wrapper.valueForColumnName("sorting");
    }

    /**
     * Built on the first call and kept in the static field for all later callers; id becomes the
     * sessionid primary key and the snake_case keys become the lower-case columns the constructor
     * reads.
     */
    static public JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("sessions", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "sessionid");
            mapping.mapJsonKeyToColumn("start_time", "starttime", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("end_time", "endtime", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("max_capacity_candidates", "maxcandidates", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("max_capacity_staff", "maxstaff", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("unlimited_candidates", "canhaveunlimitedcandidates", JsonPropertyMapping.ExpectedJsonType.Boolean);
            mapping.mapJsonKeyToColumn("unlimited_staff", "canhaveunlimitedstaff", JsonPropertyMapping.ExpectedJsonType.Boolean);
            mapping.mapJsonKeyToColumn("hide_end_time", "shouldhideendtime", JsonPropertyMapping.ExpectedJsonType.Boolean);
            // The location text is read from resources through RC2Module's context while the
            // mapping is built, so that context must exist before the first call.
            mapping.mapJsonStringToColumn("location", "location", RC2Module.getContext().getString(R.string.schedule_no_location));
            mapping.mapJsonStringToColumn("description", "description", "No description.");
            mapping.mapJsonStringToColumnWithFallback("name", "alternate_name", "name");
        }

        return mapping;
    }

    /**
     * Unboxes sessionId, so a session whose sessionid came back null, for example an occurrence
     * with no matching sessions row under the LEFT JOIN in getSesssion, makes this throw
     * NullPointerException.
     */
    public int getSessionId() {
        return sessionId;
    }

    public String getDescription() {
        // Converts the stored HTML to plain text, then replaces each non-overlapping pair of
        // newlines with one: two newlines between paragraphs become one, and three become two.
        return Html.fromHtml(description).toString().replaceAll("\\n\\n", "\n");
    }

    public String getBannerUri() {
        return bannerUri;
    }

    @Override
    public Integer getOccurenceId() {
        return occurenceId;
    }

    /**
     * The occurrenceId argument is compared against the occurrenceid column, so callers must pass an
     * occurrence id. Any matching attendance row counts as attending.
     */
    public static boolean isUserAttending(int userId, int occurrenceId){
        // With occurrenceId 12 and userId 7 the condition reads sessionattendance.occurrenceid =
        // 12 AND userid = 7.
        String query = "SELECT " +
            String.format("sessionattendance.%s ", "sessionattendanceid") +

            "FROM " +
            String.format("%s sessionattendance ", "sessionattendances") +

            "WHERE " +
            String.format("sessionattendance.%s = %d AND %s = %d",
                    "occurrenceid", occurrenceId, "userid", userId);

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);
        
        // The count is read before the cursor is closed, since the cursor is not used after that.
        boolean userIsAttending = (cursor.getCount() > 0);
        
        cursor.close();
        
        return userIsAttending;
    }
    
    //acquire Session joined with session attendances
    public static RC2Session getSesssion(int sessionOccurrenceId, Integer userId){
        // Starts from the occurrence row, so date, banneruri, sessionoccurrenceid and sorting come
        // from sessionoccurrences and the rest from sessions; without userId each attendance row
        // repeats the result, and only the first row is used.
        String query = "SELECT " +
                String.format("sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessions.%s, sessionoccurrences.%s, sessionoccurrences.%s, sessionoccurrences.%s, sessionoccurrences.%s ",
                        "sessionid", "name", "location",
                        "description", "starttime", "endtime",
                        "maxcandidates", "maxstaff", "canhaveunlimitedcandidates",
                        "canhaveunlimitedstaff", "shouldhideendtime", "date",
                        "banneruri", "sessionoccurrenceid", "sorting") +

            "FROM " +
            String.format("%s sessionoccurrences ", "sessionoccurrences") +

            "LEFT JOIN " +
            String.format("%s sessions ON ", "sessions") +
            String.format("sessionoccurrences.%s = sessions.%s ", "sessionid", "sessionid") +

            "LEFT JOIN " +
            String.format("%s sessionattendances ON ", "sessionattendances") +
            String.format("sessionoccurrences.%s = sessionattendances.%s ", "sessionoccurrenceid", "occurrenceid") +

            "WHERE " +
            String.format("sessionoccurrences.%s = %d ", "sessionoccurrenceid", sessionOccurrenceId);

        // The filter sits in WHERE, so rows with no attendance by this user are dropped and the
        // method returns null for a user not attending, even though the occurrence exists.
        if (userId != null) {
            query += String.format("AND sessionattendances.%s = %d ", "userid", userId);
        }

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);
        WonderfulCursorWrapper wrapper = new WonderfulCursorWrapper(cursor);

        RC2Session session = null;

        // No row leaves session null; otherwise the wrapper reads the row the cursor was just
        // moved to.
        if (cursor.moveToFirst()){
            session = new RC2Session(wrapper);
        }

        cursor.close();

        return session;
    }
}
