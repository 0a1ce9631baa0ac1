/*
 * Represents one entry of a user's event schedule, either a session or an interview, built from
 * one row of a joined SQL query. The static getScheduleItems builds that query and runs it on the
 * shared database, then turns each cursor row into an instance through the cursor constructor,
 * which fills null columns with fallback text or zero. getLocation and getDisplayDate work out a
 * display value on their first call and keep it in the field. compareTo orders items by date
 * string, then by start time string.
 */
package com.pridenor.hello.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.pridenor.hello.HelloApplication;
import com.pridenor.hello.R;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.util.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScheduleItem implements Serializable, Comparable<ScheduleItem> {

    /**
     * Holds the query's occurrenceid column: the session occurrence id when one matched, otherwise
     * the interview occurrence id, and 0 when both are null.
     */
    private int occurrenceId; //session att or interview att
    private int sessionId;
    private int interviewSlotId;

    private String name, startTime, endTime, date, location, description, scheduledUsers, sessionBannerUrl;
    private String displayDate;

    private boolean isInterview; //session or interview

    private static final SimpleDateFormat inputTimeDateFormatter = new SimpleDateFormat("kk:mm:ss");
    /**
     * Parses the stored date string; outputDateDateFormatter below renders it as weekday name,
     * abbreviated month, two-digit day and year, and getDisplayDate is where the pair is used.
     */
    private static final SimpleDateFormat inputDateDateFormatter =
            new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat outputTimeDateFormatter =
            new SimpleDateFormat("h:mm a");
    private static final SimpleDateFormat outputDateDateFormatter =
            new SimpleDateFormat("EEEE, MMM dd, yyyy");

    /**
     * Reads whatever row the cursor currently points at, so the caller must position it first.
     * Text columns the row lacks stay null, except start time, end time and date, which get error
     * text so compareTo does not hit a null on items built here.
     */
    public ScheduleItem(WonderfulCursorWrapper cursor) {
        name = (String) cursor.valueForColumnName("name");
        location = (String) cursor.valueForColumnName("location");
        description = (String) cursor.valueForColumnName("description");
        sessionBannerUrl = (String) cursor.valueForColumnName("sessionbannerurl");
        scheduledUsers = (String) cursor.valueForColumnName("scheduledusers");
        startTime = (String) cursor.valueForColumnName("starttime");
        if (startTime == null)
            startTime = "Timer Error";
        endTime = (String) cursor.valueForColumnName("endtime");
        if (endTime == null)
            endTime = "Timer Error";
        date = (String) cursor.valueForColumnName("date");
        if (date == null)
            date = "Date Error";
        // Null id columns become 0, so a session row ends with interviewSlotId 0 and an interview
        // row, whose sessionid is null, ends with sessionId 0.
        Integer tempId = (Integer) cursor.valueForColumnName("sessionid");
        sessionId = tempId == null ? 0 : tempId;
        tempId = (Integer) cursor.valueForColumnName("occurrenceid");
        occurrenceId = tempId == null ? 0 : tempId;
        tempId = (Integer) cursor.valueForColumnName("interviewslotid");
        interviewSlotId = tempId == null ? 0 : tempId;
        // Decided only by whether the interviewslotid column was non-null, not by its value, so a
        // slot id of 0 still counts as an interview.
        isInterview = tempId != null;
    }

    /**
     * Leaves every field at its default, so date and startTime are null and compareTo on such an
     * item throws NullPointerException.
     */
    public ScheduleItem() {
    }

    public int getOccurrenceId() {
        return occurrenceId;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getReadableStartTime() {
        return DateUtils.getFormattedTimeFromDatabase(getStartTime());
    }

    public String getDate() {
        return date;
    }

    /**
     * Replaces an empty or null location with the app's no-location string and stores it back, so
     * later calls return that text without another lookup.
     */
    public String getLocation() {
        if (TextUtils.isEmpty(location))
            location = HelloApplication.getAppContext().getString(
                    R.string.schedule_no_location);
        return location;
    }

    public boolean isInterview() {
        return isInterview;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getInterviewSlotId() {
        return interviewSlotId;
    }

    public String getScheduledUsers() {
        return scheduledUsers;
    }

    /**
     * Computed once and then cached; a parse failure, including on the "Date Error" fallback from
     * the constructor, caches "Date error" instead, so the parse is not retried.
     */
    public String getDisplayDate() {
        if (displayDate == null) {
            try {
                Date d = inputDateDateFormatter.parse(date);
                displayDate = outputDateDateFormatter.format(d);
            } catch (Exception e) {
                displayDate = "Date error";
            }
        }
        return displayDate;
    }

    @Override
    public int compareTo(ScheduleItem scheduleItem) {
        // Plain string comparison, which matches time order when values follow the zero-padded
        // yyyy-MM-dd and kk:mm:ss patterns declared above; for example, on the same date
        // "09:30:00" sorts before "14:00:00" because '0' comes before '1'.
        int result = date.compareTo(scheduleItem.getDate());
        if (result == 0) {
            result = startTime.compareTo(scheduleItem.getStartTime());
        }
        return result;
    }

    //get the accepted or registered sessions and interviews of a user for an event
    public static ArrayList<ScheduleItem> getScheduleItems(int userId, int eventId, String scheduledUserType) {
        // The query starts from the user's invites for the event and left-joins both session and
        // interview attendances on each invite, so a row can carry either kind; COALESCE then
        // takes the session column when present and otherwise the interview one.
        String rawQuery = "SELECT ";
        rawQuery += String.format("COALESCE(sesh.%s, intv.%s) AS %s, ", "name", "name", "name");
        rawQuery += String.format("COALESCE(sesho.%s, intvo.%s) AS %s, ", "date", "date", "date");
        rawQuery += String.format("COALESCE(sesh.%s, intv.%s) AS %s, ", "location", "location", "location");
        rawQuery += String.format("COALESCE(sesh.%s, intvs.%s) AS %s, ", "starttime", "starttime", "starttime");
        rawQuery += String.format("sesh.%s AS %s, intvs.%s AS %s, ", "sessionid", "sessionid", "interviewslotid", "interviewslotid");
        rawQuery += String.format("COALESCE(sesho.%s, intvo.%s) AS %s, ", "sessionoccurrenceid", "interviewoccurrenceid", "occurrenceid");
        // Joins "first last" for every user of the requested type attached to the same interview
        // occurrence and slot, separated by ", "; rows without an interview attendance match no
        // one and get null here.
        rawQuery += String.format("GROUP_CONCAT(attachedcandidates.firstname || ' ' || attachedcandidates.lastname, ', ') AS %s ", "scheduledusers");

        rawQuery += String.format("FROM %s AS inv ", "invites");
        rawQuery += String.format("LEFT JOIN %s AS sesha ON sesha.%s = inv.%s ", "sessionattendances", "inviteid", "inviteid");
        rawQuery += String.format("LEFT JOIN %s AS intva ON intva.%s = inv.%s ", "slotattendances", "inviteid", "inviteid");
        rawQuery += String.format("LEFT JOIN %s AS sesho ON sesho.%s = sesha.%s ", "sessionoccurrences", "sessionoccurrenceid", "occurrenceid");
        rawQuery += String.format("LEFT JOIN %s AS sesh ON sesh.%s = sesho.%s ", "sessions", "sessionid", "sessionid");
        rawQuery += String.format("LEFT JOIN %s AS intvo ON intvo.%s = intva.%s ", "interviewoccurrences", "interviewoccurrenceid", "interviewoccurrenceid");
        rawQuery += String.format("LEFT JOIN %s AS intv ON intv.%s = intvo.%s ", "interviews", "interviewid", "interviewid");
        rawQuery += String.format("LEFT JOIN %s AS intvs ON intvs.%s = intva.%s ", "interviewslots", "interviewslotid", "interviewslotid");
        // The subquery lists each user of the bound type with the occurrence and slot ids of their
        // slot attendances, for matching against the outer interview attendance.
        rawQuery += String.format("LEFT JOIN (SELECT users.%s, users.%s, intva.%s, intva.%s ", "firstname", "lastname", "interviewoccurrenceid", "interviewslotid");
        rawQuery += String.format("FROM %s AS users ", "users");
        //the user type is bound as a query argument
        rawQuery += String.format("LEFT JOIN %s AS intva ON intva.%s = users.%s WHERE users.%s = ?) ", "slotattendances", "userid", "userid", "usertype");
        rawQuery += String.format("AS attachedcandidates ON attachedcandidates.%s = intva.%s AND attachedcandidates.%s = intva.%s ", "interviewoccurrenceid", "interviewoccurrenceid", "interviewslotid", "interviewslotid");

        // The ids are ints written in with %d; only the user type is passed as a bound argument.
        rawQuery += String.format("WHERE inv.%s = %d AND inv.%s = %d ", "inviteduserid", userId, "eventid", eventId);
        String[] acceptedRegistered = {"accepted", "registered"};
        // Keeps rows where either attendance has status accepted or registered; invites with
        // neither are dropped.
        rawQuery += String.format("AND (sesha.%s IN ('%s', '%s') OR intva.%s IN ('%s', '%s')) ", "status", acceptedRegistered[0], acceptedRegistered[1], "status", acceptedRegistered[0], acceptedRegistered[1]);

        // One output row per session attendance and interview attendance pair, which lets
        // GROUP_CONCAT gather several candidates into a single item.
        rawQuery += String.format("GROUP BY sesha.%s, intva.%s ", "sessionattendanceid", "interviewattendanceid");
        rawQuery += String.format("ORDER BY %s, %s, %s", "date", "starttime", "name");

        // The single ? is the user type inside the candidate subquery.
        Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(rawQuery, new String[]{String.valueOf(scheduledUserType)});
        ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
        WonderfulCursorWrapper cursor = new WonderfulCursorWrapper(c);
        // The wrapper reads from c, so each constructor call sees the row c was just moved to; an
        // empty result returns an empty list.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                scheduleItems.add(new ScheduleItem(cursor));
                c.moveToNext();
            }
        }
        c.close();
        return scheduleItems;
    }
}
