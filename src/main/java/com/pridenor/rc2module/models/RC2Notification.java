/*
 * Maps notification JSON into the notifications table, reads rows back from cursors into objects,
 * and derives display data from them. getNotificationsCursor queries the table, and
 * NotificationFactory lets a WonderfulModelFactory build one RC2Notification per cursor row
 * through the cursor constructor. Instances sort newest first by createdAt, format their relative
 * age once and cache it, and translate the subject type string into an enum.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.database.WonderfulModelFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RC2Notification implements Comparable<RC2Notification> {

    /**
     * One formatter is shared by all instances. timeSinceCreated sets it to UTC before each parse,
     * so createdAt strings are read as UTC times.
     */
    private static final SimpleDateFormat inputTimeDateFormater = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
    /**
     * Caches the first result of timeSinceCreated, including "Date error". Later calls return the
     * same text even as time passes.
     */
    private String displayTimeSinceCreated;

    public enum NotificationSubjectType {
        ANNOUNCEMENT,
        EVENT,
        INTERVIEW,
        SESSION,
        DOCUMENT,
        UNKNOWN
    }

    private String text;
    private String ownerType;
    private String subjectType;
    private String createdAt;
    private int notificationId;
    private int ownerId;
    private int subjectId;
    private boolean isViewed;

    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping(){
        if(mapping == null){
            mapping = new JsonToDatabaseModelMapping("notifications", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "notificationid");
            mapping.mapJsonKeyToColumn("text", "text", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("owner_id", "ownerid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("owner_type", "ownertype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("subject_id", "subjectid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("subject_type", "subjecttype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("created_at", "createdat", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("viewed", "isviewed", JsonPropertyMapping.ExpectedJsonType.Boolean);
        }

        return mapping;
    }

    /**
     * Each column is read by name, and a missing numeric column defaults to 0. The viewed flag
     * comes back as an Integer, and only the value 1 counts as viewed, so null or 0 gives false.
     */
    public RC2Notification(WonderfulCursorWrapper cursor){
        text = (String)cursor.valueForColumnName("text");
        ownerType = (String)cursor.valueForColumnName("ownertype");
        subjectType = (String)cursor.valueForColumnName("subjecttype");
        createdAt = (String)cursor.valueForColumnName("createdat");

        Integer tempId = (Integer)cursor.valueForColumnName("notificationid");
        notificationId = tempId == null ? 0 : tempId;

        tempId = (Integer)cursor.valueForColumnName("ownerid");
        ownerId = tempId == null ? 0 : tempId;

        tempId = (Integer)cursor.valueForColumnName("subjectid");
        subjectId = tempId == null ? 0 : tempId;

        tempId = (Integer)cursor.valueForColumnName("isviewed");
        isViewed = tempId != null && tempId == 1;
    }

    @Override
    public String toString(){
        return text;
    }

    @Override
    public int compareTo(RC2Notification another) {
        // The arguments are reversed so that sorting puts the latest createdAt first. This relies
        // on createdAt strings in the fixed-width yyyy-MM-dd kk:mm:ss form, where text order
        // matches time order.
        return another.createdAt.compareTo(this.createdAt);
    }

    public String timeSinceCreated(){
        if(displayTimeSinceCreated == null) {
            try {
                inputTimeDateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date createdDate = inputTimeDateFormater.parse(createdAt);
                Date now = new Date();
                // Milliseconds are truncated to whole minutes. For example, 90 minutes gives 90 /
                // 60 = "1 hours ago" and 3000 minutes gives 3000 / 1440 = "2 days ago". Under 60
                // minutes the count is shown as is, including 0.
                long diff = now.getTime() - createdDate.getTime();
                long minutes = diff / (1000 * 60);
                if(minutes < 60){
                    displayTimeSinceCreated = String.format("%d minutes ago", minutes);
                }
                else if(minutes < (60 * 24)){
                    displayTimeSinceCreated = String.format("%d hours ago", minutes / 60);
                }
                else{
                    displayTimeSinceCreated = String.format("%d days ago", minutes / (24 * 60));
                }
            } catch (Exception e) {
                displayTimeSinceCreated = "Date error";
            }
        }

        return displayTimeSinceCreated;
    }

    public int getNotificationId(){
        return notificationId;
    }

    public String getText(){
        return text;
    }

    public int getSubjectId(){
        return subjectId;
    }

    /**
     * Any server string not listed here becomes UNKNOWN.
     */
    public NotificationSubjectType getSubjectType(){
        switch (subjectType) {
            case "announcement":
                return NotificationSubjectType.ANNOUNCEMENT;
            case "event":
                return NotificationSubjectType.EVENT;
            case "interview_schedule_occurrence":
                return NotificationSubjectType.INTERVIEW;
            case "event_session_occurrence":
                return NotificationSubjectType.SESSION;
            case "document":
                return NotificationSubjectType.DOCUMENT;
            default:
                return NotificationSubjectType.UNKNOWN;
        }
    }

    public boolean isViewed(){
        return isViewed;
    }

    /**
     * This only changes the in-memory flag; no database write happens here.
     */
    public void setViewed(boolean isViewed){
        this.isViewed = isViewed;
    }

    /**
     * A null ownerId drops the WHERE clause and returns every notification. Either way rows come
     * newest createdAt first. The returned cursor stays open and is the caller's to close.
     */
    public static Cursor getNotificationsCursor(Integer ownerId){
        String ownerIdKey = "ownerid";
        String notificationCreatedKey = "createdat";

        //Our query to return the appropriate cursor.
        String query = String.format("SELECT notifications.* ");
        query += String.format("FROM %s notifications ", "notifications");

        //If we have an owner id, we will only fetch for that id. Otherwise we fetch all.
        if(ownerId != null){
            query += String.format("WHERE notifications.%s = %d ", ownerIdKey, ownerId);
        }

        //Order by createdat, newest first.
        query += String.format("ORDER BY notifications.%s DESC", notificationCreatedKey);

        return RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);
    }

    /**
     * Gives WonderfulModelFactory a way to build one RC2Notification from the current cursor row.
     */
    public static class NotificationFactory extends WonderfulModelFactory<RC2Notification> {
        @Override
        public RC2Notification newFromCursorWrapper(WonderfulCursorWrapper cursor) {
            return new RC2Notification(cursor);
        }
    }
}
