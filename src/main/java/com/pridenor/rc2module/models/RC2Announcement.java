/*
 * Models an event announcement kept in the local "announcements" table. objectMapping defines how
 * server JSON is written into that table. getAnnouncementsByEvent and getAnnouncement read rows
 * back through WonderfulCursorWrapper, and the cursor constructor turns any computed recipient
 * columns into counts or id sets. getHashForPost turns an edited announcement into request
 * parameters. The send time is kept as text in dateTime, and a Joda DateTime is derived from that
 * text and the UTC offset when needed.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RC2Announcement implements Serializable {

    /**
     * Built by the first objectMapping call and shared by every later caller. It stays bound to
     * the database that getSharedDatabase returned at that moment.
     */
    private static JsonToDatabaseModelMapping mapping;

    private Integer announcementId;
    private String ownerType;
    private String subject;
    private String message;
    private Integer offset;
    private String timezone;
    /**
     * Cached result of getDateTimeObject, filled on its first call.
     */
    private DateTime dateTimeObject;
    private String dateTime;
    private int ownerId;
    /**
     * Set only for rows whose recipient option is "all_attendees". The value comes from the
     * recipientcount column computed in getAnnouncementsByEvent.
     */
    private Integer recipientCount;
    /**
     * The cursor constructor fills at most one of attendeeGroups and individuals, chosen by the
     * row's recipient option.
     */
    private HashSet<Integer> attendeeGroups;
    private HashSet<Integer> individuals;

    /**
     * Reads the row at the cursor's current position and never moves the cursor. A null owner id
     * is stored as 0.
     */
    public RC2Announcement(WonderfulCursorWrapper wrapper) {
        this.announcementId = (Integer) wrapper.valueForColumnName("announcementid");
        this.ownerType = (String) wrapper.valueForColumnName("ownertype");
        this.subject = (String) wrapper.valueForColumnName("subject");
        this.message = (String) wrapper.valueForColumnName("message");
        this.dateTime = (String) wrapper.valueForColumnName("datetime");
        Integer ownerId = (Integer) wrapper.valueForColumnName("ownerid");
        this.ownerId = (ownerId == null ? 0 : ownerId);

        String recipientOption = (String) wrapper.valueForColumnName("recipientoption");
        if (TextUtils.isEmpty(recipientOption) == false && recipientOption.equals("all_attendees")) {
            this.recipientCount = (Integer) wrapper.valueForColumnName("recipientcount");
        }
        // recipientids is the comma-separated GROUP_CONCAT result. For example, "4,9,15" becomes
        // the set {4, 9, 15}, and any repeated id collapses to one entry.
        String recipientIds = (String) wrapper.valueForColumnName("recipientids");
        if (TextUtils.isEmpty(recipientIds) == false) {
            String[] recipientIdsArray = recipientIds.split(",");
            HashSet<Integer> recipientIdsSet = new HashSet<>();
            for (String recipientId : recipientIdsArray) {
                recipientIdsSet.add(Integer.valueOf(recipientId));
            }
            // Any other option, such as "all_attendees", leaves both id sets null even when ids
            // are present.
            if (recipientOption.equals("attendee_groups")) {
                this.attendeeGroups = recipientIdsSet;
            } else if (recipientOption.equals("individual_attendees")) {
                this.individuals = recipientIdsSet;
            }
        }
        this.offset = (Integer) wrapper.valueForColumnName("utcoffset");
        this.timezone = (String) wrapper.valueForColumnName("timezoneabbreviation");
    }

    public RC2Announcement() {

    }

    public HashSet<Integer> getIndividuals() {
        return this.individuals;
    }

    public void setIndividuals(HashSet<Integer> individuals) {
        this.individuals = individuals;
    }

    public HashSet<Integer> getAttendeeGroups() {
        return this.attendeeGroups;
    }

    public void setAttendeeGroups(HashSet<Integer> attendeeGroups) {
        this.attendeeGroups = attendeeGroups;
    }

    /**
     * Keeps only the text before the first dot, which drops a fractional-seconds suffix. The
     * trimmed value is written back into the field, so every later read and getHashForPost see the
     * short form. dateTime must not be null here.
     */
    public String getDateTime() {
        if (this.dateTime.contains(".")) {
            this.dateTime = this.dateTime.split("\\.")[0];
        }
        return this.dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The conversion uses the offset held at the time of the call, so the offset has to be set
     * before this method is called.
     */
    public void setDateTimeFromReadable(String readableDate, String readableTime) {
        String formattedDateTime = DateUtils.getFormattedDateTimeFromReadableDateTime(readableDate, readableTime, this.getOffset());
        this.setDateTime(formattedDateTime);
    }

    public void setDateTimeToNow() {
        DateTime dt = new DateTime(DateTimeZone.UTC);
        // Uses UTC, as the server does, and the same pattern, without fractions, that
        // getDateTime trims to.
        this.setDateTime(dt.toString("yyyy-MM-dd HH:mm:ss"));
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Integer getAnnouncementId() {
        return this.announcementId;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Parses the trimmed text with the current offset on the first call, then returns the same
     * object every time after that.
     */
    public DateTime getDateTimeObject() {
        if (this.dateTimeObject == null) {
            this.dateTimeObject = DateUtils.getObjectFromDateTime(this.getDateTime(), this.getOffset());
        }

        return this.dateTimeObject;
    }

    /**
     * subject is always included, while message and send_datetime are added only when their flags
     * are set. Recipients are chosen in order: the allAttendees flag wins, then individuals if
     * that set is non-null, and otherwise attendee_groups is put even when that set is null.
     */
    public HashMap<String, Object> getHashForPost(boolean includeMessage, boolean includeDateTime, boolean allAttendees) {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("subject", this.getSubject());
        if (includeMessage) {
            parameters.put("message", this.getMessage());
        }
        if (includeDateTime) {
            parameters.put("send_datetime", this.getDateTime());
        }
        if (allAttendees) {
            parameters.put("all_attendees", true);
        } else if (this.getIndividuals() != null) {
            parameters.put("individual_attendees", this.getIndividuals());
        } else {
            parameters.put("attendee_groups", this.getAttendeeGroups());
        }

        return parameters;
    }

    /**
     * Maps server JSON keys to columns with the INSERT policy, using "id" as the primary key.
     * recipientids and recipientcount are not mapped, because they exist only as computed columns
     * in getAnnouncementsByEvent.
     */
    public static JsonToDatabaseModelMapping objectMapping() {
        if (RC2Announcement.mapping == null) {
            RC2Announcement.mapping = new JsonToDatabaseModelMapping("announcements",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            RC2Announcement.mapping.mapJsonNumberToPrimaryKeyColumn("id", "announcementid");
            RC2Announcement.mapping.mapJsonKeyToColumn("owner_id", "ownerid", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2Announcement.mapping.mapJsonKeyToColumn("owner_type", "ownertype", JsonPropertyMapping.ExpectedJsonType.String);
            RC2Announcement.mapping.mapJsonKeyToColumn("subject","subject", JsonPropertyMapping.ExpectedJsonType.String);
            RC2Announcement.mapping.mapJsonKeyToColumn("message", "message", JsonPropertyMapping.ExpectedJsonType.String);
            RC2Announcement.mapping.mapJsonKeyToColumn("send_datetime", "datetime", JsonPropertyMapping.ExpectedJsonType.String);
            RC2Announcement.mapping.mapJsonKeyToColumn("recipient_option", "recipientoption", JsonPropertyMapping.ExpectedJsonType.String);
            RC2Announcement.mapping.mapJsonKeyToColumn("utc_offset", "utcoffset", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2Announcement.mapping.mapJsonKeyToColumn("time_zone_abbreviation", "timezoneabbreviation", JsonPropertyMapping.ExpectedJsonType.String);
        }
        return RC2Announcement.mapping;
    }

    /**
     * Returns the event's announcements, newest send time first.
     */
    public static ArrayList<RC2Announcement> getAnnouncementsByEvent(int eventId) {
        // sub1 is the start of the recipient-id subquery. Its WHERE clause is appended below so
        // that it ties each subquery to the outer announcement row.
        String sub1 = String.format("SELECT GROUP_CONCAT(ar.%s) ", "recipientid") +
                String.format("FROM %s ar ", "announcementrecipients");

        // Adds two computed columns. recipientids is the list of recipient ids for announcements
        // not sent to all attendees. recipientcount is the number of attendees rows for the event
        // when the announcement is sent to all attendees. In each row one of the two is NULL.
        String clauses1 = String.format("SELECT announcements.*, CASE WHEN announcements.%s != 'all_attendees' THEN (%s) END AS %s, " +
                "CASE WHEN announcements.%s == 'all_attendees' THEN (%s) END AS %s ",
                "recipientoption", sub1 + String.format("WHERE ar.%s = announcements.%s", "announcementid", "announcementid"), "recipientids",
                "recipientoption", String.format("SELECT COUNT(*) FROM %s attendees WHERE attendees.%s = %d",
                "attendees", "eventid", eventId), "recipientcount") +
                String.format("FROM %s announcements ", "announcements");
        
        // Keeps only rows with ownertype 'event' and ownerid equal to eventId. Because eventId is
        // an int, %d inserts only digits.
        String sqlSelect = clauses1 +
                String.format("WHERE announcements.%s = %d AND announcements.%s = '%s'",
                                "ownerid", eventId, "ownertype", "event");

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(sqlSelect, null);
        WonderfulCursorWrapper awesomeWrapper = new WonderfulCursorWrapper(cursor);
        ArrayList<RC2Announcement> annies = new ArrayList<>();
        // Visits each row from first to last. Each constructor call reads the row the cursor
        // currently points at.
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                RC2Announcement announcement = new RC2Announcement(awesomeWrapper);
                annies.add(announcement);
                cursor.moveToNext();
            }
        }
        // The cursor can be closed before sorting because the built objects no longer read from
        // it.
        cursor.close();

        // Compares o2 with o1, which reverses the natural order so the latest send time comes
        // first. Each comparison may parse and cache an announcement's date.
        Collections.sort(annies, new Comparator<RC2Announcement>() {
            @Override
            public int compare(RC2Announcement o1, RC2Announcement o2) {
                return o2.getDateTimeObject().compareTo(o1.getDateTimeObject());
            }
        });

        return annies;
    }

    /**
     * Returns the row with this id, or null when no row matches. The query selects only the
     * table's own columns, without the recipientids and recipientcount that
     * getAnnouncementsByEvent computes.
     */
    public static RC2Announcement getAnnouncement(Integer announcementId) {
        String clause = String.format("SELECT announcement.* ") +
                String.format("FROM %s announcement ", "announcements");

        String sqlSelect = clause + String.format("WHERE announcement.%s = %d ", "announcementid", announcementId);
        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(sqlSelect, null);
        WonderfulCursorWrapper awesomeWrapper = new WonderfulCursorWrapper(cursor);
        RC2Announcement announcement = null;
        if (cursor.moveToFirst()) {
            announcement = new RC2Announcement(awesomeWrapper);
        }
        cursor.close();
        return announcement;
    }
}
