/*
 * Maps incoming condition-field JSON onto the conditionfields table and prunes duplicate rows
 * there. objectMapping builds one mapping on first use and caches it in a static field, so every
 * later call returns that same instance. Its INSERT policy, its id primary key and the answers
 * transformation decide how each JSON record lands in a row. clearOutOldConditionFields works on
 * the table directly through the shared database, independently of the mapping.
 */
package com.pridenor.rc2module.models;

import android.text.TextUtils;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class represents a condition field from the device database.
 */
public class RC2ConditionFields {

    private Integer conditionId;
    private Integer fieldId;
    private String conditionType;
    private String conditionAction;
    private Set<Integer> answers;

    /**
     * Cached by objectMapping; null until the first call.
     */
    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("conditionfields", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);

            mapping.mapJsonNumberToPrimaryKeyColumn("id", "conditionfieldid");

            mapping.mapJsonKeyToColumn("condition_id", "conditionid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("field_id", "fieldid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("condition_type", "conditiontype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("condition_action", "conditionaction", JsonPropertyMapping.ExpectedJsonType.String);
            // The answers array is stored as one comma-joined string: [4, 5, 6] gives "4,5,6", an
            // empty array gives "", and a missing value gives null.
            mapping.mapJsonKeyToColumnWithTransformation("answers", "answers", JsonPropertyMapping.ExpectedJsonType.JsonArray, new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                @Override
                public Object execute(Object input) {
                    if (input == null) {
                        return null;
                    }

                    try {
                        JSONArray array = (JSONArray) input;
                        String result = "";

                        for (int i = 0; i < array.length(); i++) {
                            result = result + array.getInt(i) + ",";
                        }

                        // Drops the trailing comma added after the last element; an empty array
                        // leaves nothing to trim.
                        if (!TextUtils.isEmpty(result)) {
                            result = result.substring(0, result.length() - 1);
                        }
                        return result;
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            });
        }

        return mapping;
    }

    public String toString() {
        return "RC2ConditionFields{" +
                "conditionId=" + conditionId +
                ", fieldId=" + fieldId +
                ", conditionType='" + conditionType + '\'' +
                ", conditionAction='" + conditionAction + '\'' +
                ", answers=" + answers +
                '}';
    }

    /**
     * Keeps only the row with the highest conditionfieldid for each (conditionid, fieldid) pair,
     * because the self-join selects every row that has a later row for the same pair. With ids 3,
     * 7 and 9 sharing a pair, 3 and 7 are deleted and 9 stays.
     */
    public static void clearOutOldConditionFields() {
        String query = String.format("SELECT cf2.%s ", "conditionfieldid");
        query += String.format("FROM %s conditionfields ", "conditionfields");
        query += String.format("JOIN %s cf2 ON conditionfields.%s = cf2.%s AND conditionfields.%s = cf2.%s ", "conditionfields",
                "conditionid", "conditionid", "fieldid", "fieldid");
        query += String.format("WHERE conditionfields.%s > cf2.%s", "conditionfieldid", "conditionfieldid");
        query = String.format("DELETE FROM %s WHERE %s IN (%s)", "conditionfields", "conditionfieldid", query);
        RC2DatabaseHelper.getSharedDatabase().execSQL(query);
    }
}
