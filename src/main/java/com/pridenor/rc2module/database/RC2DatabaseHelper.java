/*
 * Creates and resets one SQLite database file, building only the table groups whose feature names
 * are in the modules set, and keeps an in-memory map of last-update times in seconds.
 * initializeSharedDatabase builds the helper and stores it and its writable database in static
 * fields. It must set modules before opening, because table creation reads that set. A version
 * change in either direction, or a reset request, drops every table the create methods make and
 * recreates only the selected ones, so stored rows are lost. The timestamp map belongs to the
 * helper instance and is keyed by strings from generateGuid.
 */
package com.pridenor.rc2module.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RC2DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Maps generateGuid keys to the epoch seconds of the last update. It stays null until the
     * first setLastAttendeeUpdate, and every reader treats null as an empty map.
     */
    private HashMap<String, Long> deltaCache;
    /**
     * Feature names that decide which table groups onCreate builds. It must be assigned before the
     * database is first opened, since onCreate calls contains on it.
     */
    public HashSet<String> modules;

    /**
     * The file name is fixed. A dbVersion that differs from the stored version sends the open to
     * onUpgrade or onDowngrade, and both rebuild every table.
     */
    public RC2DatabaseHelper(Context context, int dbVersion) {
        super(context, "RC2.db", null, dbVersion);
    }

    /**
     * The static helper is assigned before getWritableDatabase because createEvaluationsTables
     * reads modules through sharedDatabaseHelper rather than this. When the file is new, onCreate
     * has already run during the open, so reset drops those fresh tables and builds them again.
     */
    public static void initializeSharedDatabase(Context context, int dbVersion, HashSet<String> modules, boolean reset) {
        sharedDatabaseHelper = new RC2DatabaseHelper(context, dbVersion);
        sharedDatabaseHelper.modules = modules;
        // On first open the library calls onCreate here. When the stored version differs, it calls
        // onUpgrade or onDowngrade here instead.
        sharedDatabase = sharedDatabaseHelper.getWritableDatabase();
        if (reset) {
            sharedDatabaseHelper.onReset(sharedDatabase);
        }
    }

    /**
     * Groups are built in this fixed order. Forms must come before evaluations, so
     * createEvaluationsTables can tell whether the form tables already exist.
     */
    public void onCreate(SQLiteDatabase database) {
        if (this.modules.contains("users")) {
            createUserTables(database);
        }
        if (this.modules.contains("events")) {
            createEventTables(database);
        }
        if (this.modules.contains("forms")) {
            createFormTables(database);
        }
        if (this.modules.contains("evaluations")) {
            createEvaluationsTables(database);
        }
        if (this.modules.contains("documents")) {
            createDocumentTables(database);
        }
        // The invites table is shared by schedules and sessions. Built here once, it is not
        // created twice when both modules are present, which would make the second CREATE TABLE
        // fail.
        if (this.modules.contains("schedules") || this.modules.contains("sessions")) {
            createScheduleSessionTables(database);
        }
        if (this.modules.contains("schedules")) {
            createScheduleTables(database);
        }
        if (this.modules.contains("sessions")) {
            createSessionTables(database);
        }
        if (this.modules.contains("notifications")) {
            createNotificationsTables(database);
        }
        if (this.modules.contains("hello")) {
            createHelloTables(database);
        }
        if (this.modules.contains("disclaimers")) {
            createDisclaimerTables(database);
        }
        if (this.modules.contains("signin")) {
            createSignInTables(database);
        }
        if (this.modules.contains("recommend")) {
            createRecommendTables(database);
        }
        if (this.modules.contains("createevent")) {
            createCreateEventTables(database);
        }
    }

    /**
     * None of the statements use IF NOT EXISTS, so calling this on a database that already holds
     * these tables makes execSQL throw.
     */
    public static void createEventTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,eventid INTEGER UNIQUE NOT NULL, name TEXT, alternativename TEXT, ismobileenabled INTEGER, location TEXT, timezone TEXT, description TEXT, eventsupporttext TEXT, brandingurl TEXT, logourl TEXT, bannerurl TEXT, rsvpoption TEXT, confirmationemailid INTEGER, confirmationtextid INTEGER, ischedulingenabled INTEGER, galileoApp INTEGER)");
        database.execSQL("CREATE TABLE eventoccurrences (_id INTEGER PRIMARY KEY,eventoccurrenceid INTEGER UNIQUE NOT NULL, date TEXT, starttime TEXT, endtime TEXT, offset INTEGER, timezone TEXT, eventid INTEGER NOT NULL)");
    }

    private static void createFormTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE forms (_id INTEGER PRIMARY KEY,formid INTEGER UNIQUE NOT NULL, formname TEXT, formtype TEXT, sorting INTEGER, disclaimers TEXT)");
        database.execSQL("CREATE TABLE fields (fieldid INTEGER UNIQUE NOT NULL,sorting INTEGER, required INTEGER NOT NULL, label TEXT, ownertype TEXT, fieldtype TEXT, mainfield TEXT, answertype TEXT, description TEXT, preferenceselectnumber INTEGER, preferenceselectnumberrequired INTEGER, displaybydefault INTEGER, private INTEGER)");
        database.execSQL("CREATE TABLE formfields (formfieldid INTEGER UNIQUE NOT NULL,formid INTEGER NOT NULL, fieldid INTEGER NOT NULL, required INTEGER, sorting INTEGER, isheader INTEGER, headertext TEXT, displaybydefault INTEGER, conditions TEXT)");
        database.execSQL("CREATE TABLE conditions (conditionid INTEGER PRIMARY KEY,ownertype TEXT, ownerid INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE conditionfields (conditionfieldid INTEGER UNIQUE NOT NULL,conditionid INTEGER NOT NULL, fieldid INTEGER NOT NULL, conditiontype TEXT, conditionaction TEXT, answers TEXT)");
        database.execSQL("CREATE TABLE formdocuments (documentid INTEGER PRIMARY KEY,name TEXT, formid INTEGER NOT NULL, type TEXT, required INTEGER)");
        database.execSQL("CREATE TABLE answers (_id INTEGER PRIMARY KEY,answerid INTEGER UNIQUE NOT NULL, fieldid INTEGER NOT NULL, label TEXT, sorting INTEGER, archived INTEGER)");
        database.execSQL("CREATE TABLE userforms (userid INTEGER, eventid INTEGER, formid INTEGER)");
    }

    private static void createEvaluationsTables(SQLiteDatabase database) {
        // Evaluations need the form tables. When forms is also a module, onCreate has already
        // built them, and building them again would throw on the existing tables.
        if (!sharedDatabaseHelper.modules.contains("forms")) {
            createFormTables(database);
        }
        database.execSQL("CREATE TABLE eventevals (_id INTEGER PRIMARY KEY, eventid INTEGER, evalid INTEGER)");
        database.execSQL("CREATE TABLE evaluations (evaluationid INTEGER UNIQUE NOT NULL, formid INTEGER, ownerid INTEGER, userid INTEGER, eventid INTEGER, status TEXT, createdat TEXT, updatedat TEXT)");
    }

    private static void createUserTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY,attendeeid INTEGER UNIQUE NOT NULL, eventid INTEGER, deleted INTEGER, userid INTEGER)");
        database.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY,userid INTEGER UNIQUE NOT NULL, firstname TEXT, lastname TEXT, email TEXT, phone TEXT, usertype TEXT, profilepic TEXT, recpassid INTEGER, offline INTEGER)");
        database.execSQL("CREATE TABLE fieldanswers (_id INTEGER PRIMARY KEY,fieldanswerid INTEGER UNIQUE NOT NULL, ownerid INTEGER, fieldid INTEGER, selectionorder INTEGER, linkedanswertype TEXT, linkedanswerid INTEGER, answer TEXT, ownertype TEXT, offlineexists INTEGER)");
    }

    private static void createScheduleSessionTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE invites (_id INTEGER PRIMARY KEY,inviteid INTEGER UNIQUE NOT NULL, invitoruserid INTEGER, inviteduserid INTEGER, invitedusertype TEXT, eventid INTEGER, type TEXT, status TEXT)");
    }

    private static void createScheduleTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE interviews (_id INTEGER PRIMARY KEY,interviewid INTEGER UNIQUE NOT NULL, name TEXT, location TEXT, description TEXT, groupid INTEGER)");
        database.execSQL("CREATE TABLE interviewoccurrences (_id INTEGER PRIMARY KEY,interviewoccurrenceid INTEGER UNIQUE NOT NULL, interviewid INTEGER, date TEXT, sorting INTEGER)");
        database.execSQL("CREATE TABLE interviewslots (_id INTEGER PRIMARY KEY,interviewslotid INTEGER UNIQUE NOT NULL, interviewid INTEGER, starttime TEXT, endtime TEXT, isbreak INTEGER, breakname TEXT, ishardbreak INTEGER, supportsvideointerviewing INTEGER)");
        database.execSQL("CREATE TABLE slotattendances (_id INTEGER PRIMARY KEY,interviewattendanceid INTEGER UNIQUE NOT NULL, userid INTEGER, inviteid INTEGER, interviewslotid INTEGER, status TEXT, interviewoccurrenceid INTEGER)");
        database.execSQL("CREATE TABLE eventschedules (_id INTEGER PRIMARY KEY,eventid INTEGER UNIQUE NOT NULL, interviewids TEXT)");
        database.execSQL("CREATE TABLE calendarinterviews (interviewid INTEGER PRIMARY KEY,videointerviewid INTEGER, startdatetime TEXT, enddatetime TEXT, name TEXT, adminids TEXT, userid INTEGER)");
    }

    private static void createSessionTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,sessionid INTEGER UNIQUE NOT NULL, name TEXT, starttime TEXT, endtime TEXT, maxcandidates INTEGER, maxstaff INTEGER, canhaveunlimitedcandidates INTEGER, canhaveunlimitedstaff INTEGER, shouldhideendtime INTEGER, location TEXT, description TEXT)");
        database.execSQL("CREATE TABLE sessionattendances (_id INTEGER PRIMARY KEY,sessionattendanceid INTEGER UNIQUE NOT NULL, userid INTEGER, inviteid INTEGER, status TEXT, isspeaker INTEGER, occurrenceid INTEGER)");
        database.execSQL("CREATE TABLE eventsessions (_id INTEGER PRIMARY KEY,eventid INTEGER UNIQUE NOT NULL, sessionids TEXT)");
        database.execSQL("CREATE TABLE sessionoccurrences (_id INTEGER PRIMARY KEY,sessionoccurrenceid INTEGER UNIQUE NOT NULL, sessionid INTEGER, date TEXT, sorting INTEGER, banneruri TEXT)");
    }

    private static void createDocumentTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY,documentid INTEGER UNIQUE NOT NULL, ownerid INTEGER, ownertype TEXT, name TEXT, type TEXT, size LONG, title TEXT, duration INTEGER, createdat TEXT, updatedat TEXT, localurl TEXT)");
    }

    private static void createNotificationsTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY,notificationid INTEGER UNIQUE NOT NULL, text TEXT, ownerid INTEGER, ownertype TEXT, subjectid INTEGER, subjecttype TEXT, createdat TEXT, isviewed INTEGER)");
        database.execSQL("CREATE TABLE announcements (_id INTEGER PRIMARY KEY,announcementid INTEGER UNIQUE NOT NULL, ownerid INTEGER, ownertype TEXT, subject TEXT, message TEXT, datetime TEXT, recipientoption TEXT, utcoffset INTEGER, timezoneabbreviation TEXT)");
        database.execSQL("CREATE TABLE announcementrecipients (_id INTEGER PRIMARY KEY,announcementid INTEGER NOT NULL, recipientid INTEGER, recipienttype TEXT)");
    }

    private static void createHelloTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE metadata (_id INTEGER PRIMARY KEY,metadataid INTEGER UNIQUE NOT NULL, ownerid INTEGER, ownertype TEXT, fieldtype TEXT, value TEXT)");
        database.execSQL("CREATE TABLE attendeegroups (_id INTEGER PRIMARY KEY,attendeegroupid INTEGER UNIQUE NOT NULL, eventid INTEGER, sorting INTEGER, name TEXT, maingrouptype TEXT, userids TEXT)");
        database.execSQL("CREATE TABLE sessionratings (_id INTEGER PRIMARY KEY,ratingid INTEGER UNIQUE NOT NULL, user_id INTEGER, ratedtype TEXT, occurrenceid INTEGER, rating INTEGER, feedback TEXT)");
    }

    private static void createDisclaimerTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE disclaimers (_id INTEGER PRIMARY KEY,id INTEGER UNIQUE NOT NULL, title TEXT, body TEXT, checkboxverbiage TEXT, defaultcheckboxstate INTEGER)");
        database.execSQL("CREATE TABLE offlinedisclaimers (_id INTEGER PRIMARY KEY,userid INTEGER, id INTEGER)");
    }

    private static void createSignInTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE signins (_id INTEGER PRIMARY KEY,signinid INTEGER UNIQUE NOT NULL, userid INTEGER, signedintotype TEXT, signedintoid INTEGER, signedintotime TEXT, signinoffline INTEGER)");
    }

    private static void createRecommendTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE recentevents (_id INTEGER PRIMARY KEY,eventid INTEGER NOT NULL, linkedeventid INTEGER NOT NULL)");
    }

    /**
     * Tables for the createevent module, built only when that name is in modules.
     */
    private void createCreateEventTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE eventtypes (_id INTEGER PRIMARY KEY,eventtypeid INTEGER NOT NULL, eventtypename TEXT, eventtypesorting INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE timezones (_id INTEGER PRIMARY KEY,timezonename TEXT, timezoneoffset TEXT)");
    }

    /**
     * There is no migration: any version change drops all data and rebuilds from the current
     * modules set.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onReset(database);
    }

    /**
     * Routing a downgrade through the same rebuild replaces the library's default, which throws on
     * a lower version.
     */
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onUpgrade(database, oldVersion, newVersion);
    }

    /**
     * The list names every table that any create method makes. DROP TABLE IF EXISTS lets it pass
     * over groups that were never built, and onCreate then rebuilds only what modules selects now.
     */
    public void onReset(SQLiteDatabase database) {
        String[] tables = new String[]{"forms", "fields", "formfields", "conditions", "conditionfields", "formdocuments", "answers", "disclaimers", "events", "eventoccurrences", "eventevals", "evaluations", "attendees", "users", "fieldanswers", "userforms", "documents", "offlinedisclaimers", "sessions", "eventsessions", "sessionoccurrences", "interviews", "eventschedules", "interviewoccurrences", "interviewslots", "invites", "slotattendances", "sessionattendances", "calendarinterviews", "notifications", "announcements", "announcementrecipients", "metadata", "attendeegroups", "sessionratings", "signins", "recentevents", "eventtypes", "timezones"};
        for (String table : tables) {
            database.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(database);
    }

    /**
     * Set only by initializeSharedDatabase, and null until that runs.
     */
    public static RC2DatabaseHelper sharedDatabaseHelper;

    public static RC2DatabaseHelper getSharedDatabaseHelper() {
        return sharedDatabaseHelper;
    }

    public static SQLiteDatabase sharedDatabase;

    public static SQLiteDatabase getSharedDatabase() {
        return sharedDatabase;
    }

    /**
     * Joins the parts with hyphens, for example ("event", true, 42) gives "event-true-42".
     */
    public String generateGuid(String ownerType, boolean isAdmin, int ownerId) {
        StringBuilder sb = new StringBuilder();
        sb.append(ownerType);
        sb.append("-");
        sb.append(Boolean.toString(isAdmin));
        sb.append("-");
        sb.append(ownerId);
        return sb.toString();
    }

    /**
     * Guids are checked in list order, and the first one present wins. For ["a","b"] with both
     * cached, a's time is returned. A null map, an empty list or no match all give 0.
     */
    public Long getLastAttendeeUpdate(List<String> guids) {
        if (this.deltaCache == null) {
            return 0L;
        }
        for (String guid : guids) {
            if (this.deltaCache.containsKey(guid)) {
                return this.deltaCache.get(guid);
            }
        }
        return 0L;
    }

    /**
     * Empties the map but keeps it allocated. A null map is left null.
     */
    public void clearDeltaCache() {
        if (this.deltaCache != null) {
            this.deltaCache.clear();
        }
    }

    /**
     * Stores whole seconds, for example 5250 ms becomes 5, and overwrites any earlier time under
     * the same key.
     */
    public void setLastAttendeeUpdate(String ownerType, boolean isAdmin, int ownerId) {
        String guid = generateGuid(ownerType, isAdmin, ownerId);
        if (this.deltaCache == null) {
            this.deltaCache = new HashMap<>();
        }
        this.deltaCache.put(guid, Long.valueOf(System.currentTimeMillis() / 1000));
    }
}
