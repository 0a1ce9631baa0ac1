/*
 * Maps field-definition JSON into the "fields" table and orders field objects by their sorting
 * number. objectMapping builds the mapping once and reuses it. Unlike the event tables, it uses
 * the INSERT update policy.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

/**
 * The sorting value is the only state compareTo and getSorting use.
 */
public class RC2Field implements Comparable<RC2Field> {

    // Instance variables
    private Integer sorting;

    // Database mapping
    private static JsonToDatabaseModelMapping mapping;
    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping(
                    "fields",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT
            );

            // Text columns get a default from the third argument: an empty string for most, and
            // null for main_field.
            mapping.mapJsonNumberToPrimaryKeyColumn("id", Columns.FIELD_ID);
            mapping.mapJsonKeyToColumn("sorting", Columns.SORTING, JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("required", Columns.REQUIRED, JsonPropertyMapping.ExpectedJsonType.Boolean);
            mapping.mapJsonStringToColumn("label", Columns.LABEL, "");
            mapping.mapJsonStringToColumn("owner_type", Columns.OWNER_TYPE, "");
            mapping.mapJsonStringToColumn("field_type", Columns.FIELD_TYPE, "");
            mapping.mapJsonStringToColumn("main_field", Columns.MAIN_FIELD, null);
            mapping.mapJsonStringToColumn("answer_type", Columns.ANSWER_TYPE, "");
            mapping.mapJsonStringToColumn("description", Columns.DESCRIPTION, "");
            // The two preference numbers are mapped as JSON numbers, whereas required,
            // display_by_default and private are booleans.
            mapping.mapJsonKeyToColumn("preference_select_number", Columns.PREFERENCE_SELECT_NUMBER, JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("preference_select_number_required", Columns.PREFERENCE_SELECT_NUMBER_REQUIRED, JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("display_by_default", Columns.DISPLAY_BY_DEFAULT, JsonPropertyMapping.ExpectedJsonType.Boolean);
            mapping.mapJsonKeyToColumn("private", Columns.PRIVATE, JsonPropertyMapping.ExpectedJsonType.Boolean);
        }
        return mapping;
    }

    // Public methods
    @Override
    public int compareTo(RC2Field another) {
        // Unboxes the other object's sorting through getSorting and boxes it again. For example, 2
        // compared with 5 is negative, so lower sorting values come first.
        return this.sorting.compareTo(another.getSorting());
    }

    /**
     * Unboxing means a null sorting value throws NullPointerException here and in compareTo.
     */
    public int getSorting() { return sorting; }

    // Database column names
    public class Columns {
        public static final String FIELD_ID = "fieldid";
        public static final String SORTING = "sorting";
        public static final String REQUIRED = "required";
        public static final String LABEL = "label";
        public static final String OWNER_TYPE = "ownertype";
        public static final String FIELD_TYPE = "fieldtype";
        public static final String MAIN_FIELD = "mainfield";
        public static final String ANSWER_TYPE = "answertype";
        public static final String DESCRIPTION = "description";
        public static final String PREFERENCE_SELECT_NUMBER = "preferenceselectnumber";
        public static final String PREFERENCE_SELECT_NUMBER_REQUIRED = "preferenceselectnumberrequired";
        public static final String DISPLAY_BY_DEFAULT = "displaybydefault";
        public static final String PRIVATE = "private";
    }


}
