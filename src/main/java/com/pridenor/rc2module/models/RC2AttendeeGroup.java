/*
 * Models a named attendee group of an event, read from the attendeegroups table, with member user
 * ids stored as one comma-separated string. objectMapping flattens the server's user_ids array
 * into that string. The cursor constructor then derives the member count from it, and toString
 * shows the name followed by that count. getAttendeeGroupsForEvent returns an event's groups in
 * sorting order, and compareTo orders groups by the same value.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.util.ArrayList;

import org.json.JSONArray;

public class RC2AttendeeGroup implements Comparable<RC2AttendeeGroup> {

    private static JsonToDatabaseModelMapping mapping;

    private Integer attendeeGroupId;
    private Integer eventId;
    private Integer sorting;
    private String name;
    private String mainGroupType;
    private String userIdString;
    /**
     * Member count kept as text for toString. setSize can replace the computed value.
     */
    private String size;

    public RC2AttendeeGroup(WonderfulCursorWrapper wrapper) {
        this.attendeeGroupId = (Integer) wrapper.valueForColumnName("attendeegroupid");
        this.eventId = (Integer) wrapper.valueForColumnName("eventid");
        this.sorting = (Integer) wrapper.valueForColumnName("sorting");
        this.name = (String) wrapper.valueForColumnName("name");
        this.mainGroupType = (String) wrapper.valueForColumnName("maingrouptype");
        this.userIdString = (String) wrapper.valueForColumnName("userids");
        if (this.userIdString != null) {
            // Counts commas as the number of characters lost when they are removed, then adds one
            // for a non-empty string. For example, "3,7,12" has 6 characters and 4 without commas,
            // so it has 2 commas and a size of "3". An empty string gives "0".
            int numberOfCommas = this.userIdString.length() - this.userIdString.replace(",", "").length();
            numberOfCommas = this.userIdString.length() > 0 ? numberOfCommas + 1 : numberOfCommas;
            this.size = Integer.toString(numberOfCommas);
        } else {
            // A null userids column also gives a size of "0".
            this.size = "0";
        }
    }

    public RC2AttendeeGroup() {

    }

    public static JsonToDatabaseModelMapping objectMapping() {
        if (RC2AttendeeGroup.mapping == null) {
            RC2AttendeeGroup.mapping = new JsonToDatabaseModelMapping("attendeegroups",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            RC2AttendeeGroup.mapping.mapJsonNumberToPrimaryKeyColumn("id", "attendeegroupid");
            RC2AttendeeGroup.mapping.mapJsonKeyToColumn("event_id", "eventid", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2AttendeeGroup.mapping.mapJsonKeyToColumn("sorting", "sorting", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2AttendeeGroup.mapping.mapJsonKeyToColumn("name", "name", JsonPropertyMapping.ExpectedJsonType.String);
            RC2AttendeeGroup.mapping.mapJsonKeyToColumn("main_group_type", "maingrouptype", JsonPropertyMapping.ExpectedJsonType.String);
            // Stores the array's JSON text without its outer brackets. For example, [3,7,12]
            // becomes "3,7,12" and [] becomes an empty string, while a null array stores null.
            RC2AttendeeGroup.mapping.mapJsonKeyToColumnWithTransformation("user_ids",
                    "userids", JsonPropertyMapping.ExpectedJsonType.Array,
                    new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                        @Override
                        public Object execute(Object rawValue) {
                            JSONArray rawArray = (JSONArray) rawValue;
                            if (rawArray != null) {
                                String rawString = rawArray.toString();
                                return rawString.substring(1,rawString.length()-1);
                            }
                            return null;
                        }
                    });
        }
        return RC2AttendeeGroup.mapping;
    }

    /**
     * Orders groups by sorting, smallest first. Both groups need a non-null sorting value, because
     * getSorting unboxes it to int.
     */
    @Override
    public int compareTo(RC2AttendeeGroup o) {
        return this.sorting.compareTo(o.getSorting());
    }

    @Override
    public String toString() {
        return this.name + " (" + this.size + ")";
    }

    public Integer getAttendeeGroupId() {
        return this.attendeeGroupId;
    }

    /**
     * Unboxes the Integer field, so sorting must be set before this is called.
     */
    public int getSorting() {
        return this.sorting;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUserIdString() {
        return this.userIdString;
    }

    /**
     * Reads every group of the event, ordered by sorting and then by id to break ties, and builds
     * one object per row.
     */
    public static ArrayList<RC2AttendeeGroup> getAttendeeGroupsForEvent(int eventId) {
        String sqlSelect = String.format("SELECT * FROM %s ag WHERE ag.%s = %d ORDER BY ag.%s, ag.%s ",
                "attendeegroups", "eventid", eventId, "sorting", "attendeegroupid");
        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(sqlSelect, null);
        ArrayList<RC2AttendeeGroup> attendeeGroups = new ArrayList<>();

        WonderfulCursorWrapper awesomeWrapper = new WonderfulCursorWrapper(cursor);
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                RC2AttendeeGroup group = new RC2AttendeeGroup(awesomeWrapper);
                attendeeGroups.add(group);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return attendeeGroups;
    }
}
