/*
 * Models an event stored in the local SQLite "events" table and builds the SQL used to read events
 * back. objectMapping lazily builds one shared mapping that turns JSON keys into "events" columns.
 * The constructor reads the current row of a WonderfulCursorWrapper, including any occurrence or
 * aggregate columns the query added. The static query builders only return SQL text;
 * getEventsWithNotifications runs one of them and makes an object per row. Display getters derive
 * some values on first call and store them back into instance fields.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.util.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Ordering uses compareTo on the raw startDate strings, so events sort by their earliest date when
 * those strings are in yyyy-MM-dd form.
 */
public class RC2Event implements Serializable, Comparable<RC2Event> {

    // Instance variables
    private Integer eventId;
    private String eventName;
    private String alternativeName;
    private String location;
    private String timeZone;
    private String externalDescription;
    private String eventSupport;
    private String brandingUrl;
    private String eventLogoUrl;
    private String bannerImageUrl;
    private String rsvpOption;
    private Integer confirmationEmailId;
    private Integer confirmationTextId;
    private String startDate;
    private String endDate;
    /**
     * The constructor turns integer columns into these Booleans, so they are never null after
     * construction.
     */
    private Boolean occursToday;
    private Boolean isMobileApp;

    /**
     * Holds the date-range text once getDisplayDate has built it; it is never reset afterwards.
     */
    private String displayDate;

    private boolean isGalileoApp;
    private Boolean pridenorScheduling;
    private Integer unviewedNotificationCount;

    /**
     * These come from the occurrence columns that getEventWithOccurrencesQuery adds to each row.
     * When minimum or maximum is null, getMinimum and getMaximum fill it from startDate and
     * endDate.
     */
    private Integer occurrenceId;
    private String date;
    private String startTime;
    private String endTime;
    private Integer offset;
    private String minimum;
    private String maximum;

    // Database mapping
    private static JsonToDatabaseModelMapping mapping;
    /**
     * Builds the mapping on the first call and returns the same instance on every later call. The
     * "events" table uses the UPDATE policy, while RC2Field's table uses INSERT.
     */
    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping(
                    "events",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE
            );

            // The JSON "id" becomes the eventid primary key, the column both query builders join
            // occurrences and notifications on.
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "eventid");
            mapping.mapJsonKeyToColumn("name", "name", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("alternate_name", "alternativename", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("mobile_app", "ismobileenabled", JsonPropertyMapping.ExpectedJsonType.Boolean);
            mapping.mapJsonKeyToColumn("location", "location", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("time_zone", "timezone", JsonPropertyMapping.ExpectedJsonType.String);
            // The third argument is the text passed for description, unlike the keyed mappings
            // around it, which pass an expected JSON type instead.
            mapping.mapJsonStringToColumn("external_description", "description", "No description available.");
            // Optional values use the PreserveNull variant. getEventSupport queries
            // eventsupporttext again whenever the field read from the cursor is null.
            mapping.mapJsonKeyToColumnPreserveNull("event_support", "eventsupporttext", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumnPreserveNull("branding_url", "brandingurl", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumnPreserveNull("event_logo", "logourl", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumnPreserveNull("banner_image", "bannerurl",  JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumnPreserveNull("candidate_rsvp_option", "rsvpoption",  JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumnPreserveNull("candidate_confirmation_email_template_id", "confirmationemailid",  JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumnPreserveNull("candidate_confirmation_text_message_template_id", "confirmationtextid",  JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("pridenor_scheduling", "ischedulingenabled",  JsonPropertyMapping.ExpectedJsonType.Boolean);
            // The galileoApp column filled here is the one getEventWithOccurrencesQuery requires
            // to equal 1.
            mapping.mapJsonKeyToColumn("galileo_app", "galileoApp",  JsonPropertyMapping.ExpectedJsonType.Boolean);
        }
        return mapping;
    }

    // Public methods
    public RC2Event(WonderfulCursorWrapper cursor) {
        // Reads the row the cursor is currently on, so the caller must position it first. The
        // casts require the wrapper to return Integer or String for these columns; any other type
        // throws ClassCastException.
        this.eventId = (Integer) cursor.valueForColumnName("eventid");
        this.eventName = (String) cursor.valueForColumnName("name");
        this.alternativeName = (String) cursor.valueForColumnName("alternativename");
        this.location = (String) cursor.valueForColumnName("location");
        this.timeZone = (String) cursor.valueForColumnName("timezone");
        this.externalDescription = (String) cursor.valueForColumnName("description");
        this.eventSupport = (String) cursor.valueForColumnName("eventsupporttext");
        this.brandingUrl = (String) cursor.valueForColumnName("brandingurl");
        this.eventLogoUrl = (String) cursor.valueForColumnName("logourl");
        this.bannerImageUrl = (String) cursor.valueForColumnName("bannerurl");
        this.rsvpOption = (String) cursor.valueForColumnName("rsvpoption");
        this.confirmationEmailId = (Integer) cursor.valueForColumnName("confirmationemailid");
        this.confirmationTextId = (Integer) cursor.valueForColumnName("confirmationtextid");

        // startdate and enddate exist in rows from getEventsWithNotificationsQuery, where they are
        // the MIN and MAX occurrence dates. A null value becomes "Date Error", so startDate and
        // endDate are never null after construction.
        Object startDateObject = cursor.valueForColumnName("startdate");
        this.startDate = startDateObject == null ? "Date Error" : (String) startDateObject;
        Object endDateObject = cursor.valueForColumnName("enddate");
        this.endDate = endDateObject == null ? "Date Error" : (String) endDateObject;

        Integer occursToday = (Integer) cursor.valueForColumnName("occurstoday");
        // Any positive count counts as true here, whereas the flags below are true only for
        // exactly 1.
        this.occursToday = (occursToday != null) && (occursToday > 0);

        Integer isMobileApp = (Integer) cursor.valueForColumnName("ismobileenabled");
        this.isMobileApp = isMobileApp != null && isMobileApp == 1;

        Integer isGalileoApp = (Integer) cursor.valueForColumnName("galileoApp");
        this.isGalileoApp =isGalileoApp != null && isGalileoApp == 1;

        Integer pridenorScheduling = (Integer) cursor.valueForColumnName("ischedulingenabled");
        this.pridenorScheduling = pridenorScheduling != null && pridenorScheduling == 1;

        Integer unviewedNotifications = (Integer) cursor.valueForColumnName("unviewednotifications");
        // Defaults to 0 when the column is null. In the notifications query the value is a COUNT
        // of unviewed notifications.
        this.unviewedNotificationCount = unviewedNotifications != null ? unviewedNotifications : 0;

        this.occurrenceId = (Integer) cursor.valueForColumnName("eventoccurrenceid");
        this.date = (String) cursor.valueForColumnName("date");
        this.startTime = (String) cursor.valueForColumnName("starttime");
        this.endTime = (String) cursor.valueForColumnName("endtime");
        this.timeZone = (String) cursor.valueForColumnName("timezone");
        // The offset is an integer such as -500 that comes from the occurrence row.
        this.offset = (Integer) cursor.valueForColumnName("offset");
        this.minimum = (String) cursor.valueForColumnName("minimum");
        this.maximum = (String) cursor.valueForColumnName("maximum");
    }

    /**
     * Unboxes the Integer field, so a null eventId throws NullPointerException here and in
     * getEventSupport.
     */
    public int getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * An empty value or the literal text "null" falls back to the event name. The name is stored
     * into the field, so later calls return it directly.
     */
    public String getAlternateName() {
        if (TextUtils.isEmpty(alternativeName) || alternativeName.equals("null")) {
            alternativeName = getEventName();
        }

        return alternativeName;
    }

    /**
     * Built on the first call only. For example, start "March 05, YYYY" and end "March 07, YYYY"
     * share a year, so the result is "March 05 - March 07, YYYY". If both dates are unparseable,
     * both sides are "Date error", they match, and the text is just "Date error".
     */
    public String getDisplayDate() {
        if (this.displayDate == null) {
            String firstDate = this.getUserFriendlyDate(this.startDate);
            String lastDate = this.getUserFriendlyDate(this.endDate);

            // The dates are equal for a one-day event, and also when both failed to parse.
            if (firstDate.equalsIgnoreCase(lastDate)) {
                this.displayDate = firstDate;
            } else if (this.getYear(startDate).equals(this.getYear(endDate))) {
                // The 6 characters removed are ", yyyy" at the end of the "MMMM dd, yyyy" output,
                // so the year is shown only once.
                this.displayDate = firstDate.substring(0, firstDate.length() - 6) + " - " + lastDate;
            } else {
                this.displayDate = firstDate + " - " + lastDate;
            }
        }

        return this.displayDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * A null startDate sorts before a non-null one. For yyyy-MM-dd strings, lexical order matches
     * date order. "Date Error" sorts after any date starting with a digit, because 'D' comes after
     * the digits in character order.
     */
    @Override
    public int compareTo(RC2Event another) {
        if (startDate == null && another.getStartDate() != null) {
            return -1;
        }

        if (startDate == null && another.getStartDate() == null) {
            return 0;
        }

        return startDate.compareTo(another.getStartDate());
    }

    /**
     * Both formats are created with the default locale, so month names follow the device language.
     * They are shared by every instance of the class.
     */
    private static final SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("MMMM dd, yyyy");

    /**
     * DateFormat.parse reads from the start of the string, so trailing text after the date is
     * ignored. Any failure, including null or "Date Error", returns "Date error" with a lowercase
     * e.
     */
    public String getUserFriendlyDate(String date) {
        try {
            Date inputDate = inputDateFormat.parse(date);
            return outputDateFormat.format(inputDate);
        } catch (Exception e) {
            return "Date error";
        }
    }

    /**
     * Returns the first four characters. A null or shorter string keeps "Date error", and "Date
     * Error" gives "Date".
     */
    public String getYear(String date) {
        String year = "Date error";

        try {
            year = date.substring(0, 4);
        } catch (Exception e) {}

        return year;
    }

    public String getLocation () { return location; }

    /**
     * Shows a single formatted date when the minimum and maximum match, and otherwise "first -
     * last". Both values fall back to startDate and endDate.
     */
    public String getEventDatesFormattedString() {
        String dateText = DateUtils.getFormattedDateWithoutWeekday(getMinimum());

        if (!getMaximum().equals(getMinimum())) {
            dateText = dateText + " - ";
            dateText = dateText + DateUtils.getFormattedDateWithoutWeekday(getMaximum());
        }

        return dateText;
    }

    /**
     * Fills minimum from startDate on first use. Because the constructor never leaves startDate
     * null, the result is non-null.
     */
    public String getMinimum() {
        if (minimum == null) {
            minimum = getStartDate();
        }

        return minimum;
    }

    public String getMaximum() {
        if (maximum == null) {
            maximum = getEndDate();
        }

        return maximum;
    }

    public Integer getUnviewedNotificationCount() {
        return unviewedNotificationCount;
    }

    public String getBrandingUrl() {
        return brandingUrl;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    /**
     * Html.fromHtml turns the stored description into plain text without markup on each call.
     */
    public String getExternalDescription() {
        return Html.fromHtml(this.externalDescription).toString();
    }

    /**
     * Date-range overload; passes null for the name search and event id.
     */
    public static String getEventWithOccurrencesQuery(String startDate, String endDate) {
        return getEventWithOccurrencesQuery(startDate, endDate, null, null);
    }

    /**
     * Single-event overload; with both dates null, the eventId branch is the one that applies.
     */
    public static String getEventWithOccurrencesQuery(Integer eventId) {
        return getEventWithOccurrencesQuery(null, null, null, eventId);
    }

    /**
     * Joins each event to its occurrences, giving one row per occurrence, or one row with null
     * occurrence columns when none exist. Only one filter applies, in this priority: both dates,
     * then the name search, then the eventId. The galileoApp = 1 clause is always added.
     */
    public static String getEventWithOccurrencesQuery(String startDate, String endDate, String nameSearch, Integer eventId) {

        String selectQuery = String.format("SELECT events.*, evento.%s, evento.%s, evento.%s, evento.%s, evento.%s, evento.%s ",
                RC2EventOccurrence.Columns.OCCURRENCE_ID,
                RC2EventOccurrence.Columns.DATE,
                RC2EventOccurrence.Columns.START_TIME,
                RC2EventOccurrence.Columns.END_TIME,
                RC2EventOccurrence.Columns.TIME_ZONE,
                RC2EventOccurrence.Columns.OFFSET);
        selectQuery += String.format("FROM %s AS events ", "events");
        selectQuery += String.format("LEFT JOIN %s AS evento ON evento.%s = events.%s ",
                "eventoccurrences",
                RC2EventOccurrence.Columns.EVENT_ID,
                Columns.EVENT_ID);

        ArrayList<String> whereClauses = new ArrayList<>();

        // Both dates must be non-empty. If only one is set, the date filter is skipped and the
        // name or id branch is tried instead.
        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
            // If the start and end dates are set, query events with occurrences
            // that fall between the start and end dates
            whereClauses.add(String.format("evento.%s >= '%s'",
                    RC2EventOccurrence.Columns.DATE,
                    DateUtils.fromApiToDatabase(startDate)));
            // The range includes both ends and compares the date strings after DateUtils converts
            // them to the database format. Filtering on evento.date also drops events that have no
            // occurrences, despite the LEFT JOIN.
            whereClauses.add(String.format("evento.%s <= '%s'",
                    RC2EventOccurrence.Columns.DATE,
                    DateUtils.fromApiToDatabase(endDate)));

        } else if (!TextUtils.isEmpty(nameSearch)) {
            // If the nameSearch param is set, query events whose name matches the nameSearch text
            nameSearch = nameSearch.replaceAll("'","''");
            // Single quotes are doubled for the SQL literal, and %% prints a literal percent sign.
            // For example, Kid's becomes LIKE '%Kid''s%', a substring match.
            whereClauses.add(String.format("events.%s LIKE '%%%s%%'", Columns.EVENT_NAME, nameSearch));

        } else if (eventId != null) {
            // If the eventId is set, query the event with the matching eventId
            whereClauses.add(String.format("events.%s = %d", Columns.EVENT_ID, eventId));
        }

        // Always appended, so the WHERE clause below is never empty even when no filter argument
        // is given.
        whereClauses.add(String.format("events.%s = 1", Columns.GALILEO_APP));

        // Joins the clauses with AND into one WHERE clause.
        selectQuery += "WHERE " + TextUtils.join(" AND ", whereClauses) + " ";

        // Sort by occurrence date and start time
        selectQuery += String.format("ORDER BY evento.%s, evento.%s, evento.%s DESC",
                RC2EventOccurrence.Columns.DATE,
                RC2EventOccurrence.Columns.START_TIME,
                RC2EventOccurrence.Columns.OFFSET);

        return selectQuery;
    }

    public static String getEventsWithNotificationsQuery(Integer eventId) {
        return getEventsWithNotificationsQuery(eventId, null);
    }

    public static String getEventsWithNotificationsQuery(String nameSearch) {
        return getEventsWithNotificationsQuery(null, nameSearch);
    }

    /**
     * An inner JOIN keeps only events that have at least one occurrence. MIN and MAX of the
     * occurrence dates are aliased to startdate and enddate, which the constructor reads. Unviewed
     * notifications (isviewed = 0) are matched on ownerid = eventid. COUNT(DISTINCT) is needed
     * because the join repeats each notification once per occurrence: 3 occurrences and 2
     * notifications give 6 rows but a count of 2.
     */
    public static String getEventsWithNotificationsQuery(Integer eventId, String nameSearch) {
        String selectQuery = String.format("SELECT events.*, MAX(evento.%s) AS %s, MIN(evento.%s) AS %s, COUNT(DISTINCT notifications.%s) AS %s ",
                RC2EventOccurrence.Columns.DATE,
                Columns.END_DATE,
                RC2EventOccurrence.Columns.DATE,
                Columns.START_DATE,
                "notificationid",
                Columns.UNVIEWED_NOTIFICATIONS);
        selectQuery += String.format("FROM %s AS events ", "events");
        selectQuery += String.format("JOIN %s AS evento ON evento.%s = events.%s ",
                "eventoccurrences",
                RC2EventOccurrence.Columns.EVENT_ID,
                Columns.EVENT_ID);
        selectQuery += String.format("LEFT JOIN (SELECT %s, %s FROM %s WHERE %s = 0) AS notifications ON notifications.%s = events.%s ",
                "notificationid",
                "ownerid",
                "notifications",
                "isviewed",
                "ownerid",
                Columns.EVENT_ID);

        // When both arguments are given, eventId wins and the name search is ignored.
        if (eventId != null) {
            // If the eventId is set, query the event with the matching eventId
            selectQuery += String.format("WHERE events.%s = %d ", Columns.EVENT_ID, eventId);

        } else if (!TextUtils.isEmpty(nameSearch)) {
            // If the nameSearch param is set, query events whose name matches the nameSearch text
            nameSearch = nameSearch.replaceAll("'","''");
            selectQuery += String.format("WHERE events.%s LIKE '%%%s%%' ", Columns.EVENT_NAME, nameSearch);
        }

        // Group by event, sort by start date and event name
        selectQuery += String.format("GROUP BY events.%s ", Columns.EVENT_ID);
        // startdate here is the MIN alias, so events are ordered by their earliest occurrence
        // date, then by name.
        selectQuery += String.format("ORDER BY %s, events.%s", Columns.START_DATE, Columns.EVENT_NAME);

        return selectQuery;
    }

    /**
     * Runs the notifications query on the shared database and builds one event per result row. An
     * empty result gives an empty list, and the cursor is closed before returning.
     */
    public static ArrayList<RC2Event> getEventsWithNotifications(Integer eventId, String nameSearch) {

        String selectQuery = getEventsWithNotificationsQuery(eventId, nameSearch);

        SQLiteDatabase database = RC2DatabaseHelper.getSharedDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        ArrayList<RC2Event> eventList = new ArrayList<>();

        // One wrapper is enough because it reads whatever row the underlying cursor is on, and
        // moveToNext advances it between constructor calls.
        WonderfulCursorWrapper wonderWrapper = new WonderfulCursorWrapper(cursor);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RC2Event event = new RC2Event(wonderWrapper);
                eventList.add(event);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return eventList;
    }

    /**
     * Queries the database only while the field is null. If the stored column is null too, the
     * field stays null and the next call queries again.
     */
    public String getEventSupport() {
        if (eventSupport == null) {
            String selectQuery = String.format("SELECT event.%s FROM %s event WHERE event.%s = %d",
                    Columns.EVENT_SUPPORT,
                    "events",
                    Columns.EVENT_ID,
                    this.getEventId());

            SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                eventSupport = cursor.getString(0);
            }

            cursor.close();
        }

        return eventSupport;
    }

    // Database column names
    public class Columns {
        /**
         * Column names of the "events" table, used by the query builders. START_DATE, END_DATE and
         * UNVIEWED_NOTIFICATIONS also serve as result aliases in getEventsWithNotificationsQuery.
         */
        public static final String EVENT_ID = "eventid";
        public static final String EVENT_NAME = "name";
        public static final String ALTERNATIVE_NAME = "alternativename";
        public static final String IS_MOBILE_ENABLED = "ismobileenabled";
        public static final String LOCATION = "location";
        public static final String TIMEZONE = "timezone";
        public static final String DESCRIPTION = "description";
        public static final String BRANDING_URL = "brandingurl";
        public static final String EVENT_LOGO_URL = "logourl";
        public static final String BANNER_URL = "bannerurl";
        public static final String RSVP_OPTION = "rsvpoption";
        public static final String CONFIRMATION_EMAIL_ID = "confirmationemailid";
        public static final String CONFIRMATION_TEXT_ID = "confirmationtextid";
        public static final String START_DATE = "startdate";
        public static final String END_DATE = "enddate";
        public static final String OCCURS_TODAY = "occurstoday";
        public static final String IS_PRIDENOR_SCHEDULING_ENABLED = "ischedulingenabled";
        public static final String UNVIEWED_NOTIFICATIONS = "unviewednotifications";
        public static final String GALILEO_APP = "galileoApp";
        public static final String SUMMARY= "summary";
        public static final String EVENT_SUPPORT = "eventsupporttext";
    }
}
