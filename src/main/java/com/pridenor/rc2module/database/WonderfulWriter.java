/*
 * Stores JSON records into SQLite tables described by a WonderfulWriterRule tree.
 * writeJsonToDatabase picks either a plain insert or an update-then-insert from the rule's merge
 * policy. Both paths read each property through getValueFromJsonForMapping, bind it by position
 * onto the mapping's prepared statement, recurse into nested rules for child keys, and then run
 * the statement. Every database access goes through RC2DatabaseHelper.getSharedDatabase, and a
 * write to a table that is not listed in sqlite_master is skipped rather than raising an error.
 */
package com.pridenor.rc2module.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes json into our database, following a WonderfulWriterRule.
 */
public class WonderfulWriter {
    private static final HashMap<String, HashMap<String, Pair<Integer, Integer>>> cachedColumnIndexes = new HashMap<>();

    /**
     * Looks the name up in sqlite_master, where any matching row means the table exists and a null
     * cursor counts as missing; the cursor is closed on both return paths.
     */
    public static boolean tableExists(String tableName) {
        SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
    /**
     * Writes each element on its own and counts the ones that don't throw; a failing element is
     * printed and skipped. For example, an array of three whose second entry is a string fails the
     * JSONObject cast and returns 2. An element whose table is missing returns without writing and
     * still counts.
     */
    public static int writeJsonToDatabase(JSONArray jsonArray, WonderfulWriterRule rule) {
        int successfulWrites = 0;
        for(Integer i = 0, len = jsonArray.length(); i < len; i++) {
            try {
                writeJsonToDatabase((JSONObject) jsonArray.get(i), rule);
                successfulWrites++;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return successfulWrites;
    }
    /**
     * Only UnionExisting touches existing rows: it tries an update matched on the primary key and
     * inserts only when the update changed no row or the table is missing.
     */
    public static void writeJsonToDatabase(JSONObject object, WonderfulWriterRule rule) {
        if(rule.getMergePolicy() == WonderfulWriterRule.WonderfulWriterRuleMergePolicy.UnionExisting) {
            //simple union, we'll create the current value if necessary.
            if(!updateJsonInDatabase(object, rule)) {
                insertJsonToDatabase(object, rule);
            }
        } else if(rule.getMergePolicy() == WonderfulWriterRule.WonderfulWriterRuleMergePolicy.ReplaceExisting
                || rule.getMergePolicy() == WonderfulWriterRule.WonderfulWriterRuleMergePolicy.InsertOnly) {
            //replaced tables were cleared already, we can just insert.
            insertJsonToDatabase(object, rule);
        }
    }
    /**
     * Does nothing when the table is missing. Nested children are written while this row's values
     * sit bound on the statement, and the parent row is inserted last.
     */
    private static void insertJsonToDatabase(JSONObject json, WonderfulWriterRule rule) {
        if(!WonderfulWriter.tableExists(rule.getPrimaryMapping().getTableName())) {
            return;
        }
        SQLiteStatement mappingInsert = rule.getPrimaryMapping().getInsertStatement();
        // Values are bound at positions 1..n in the order getPropertyMappings returns them, so the
        // insert statement's columns must follow that same order.
        int bindCount = 1;
        //map our base class
        for(JsonPropertyMapping mapping : rule.getPrimaryMapping().getPropertyMappings()) {
            Object value = getValueFromJsonForMapping(json, mapping);
            // A "null_check" value left without a fallback stores null in its own column.
            if(value instanceof String && value.equals("null_check"))
                value = null;
            bindValueToStatementForMapping(value, mappingInsert, bindCount);
            bindCount++;
        }
        //map anything nested inside of our base class.
        for(Map.Entry<String, WonderfulWriterRule> entry : rule.getNestedRules().entrySet()) {
            String key = entry.getKey();
            // A nested key may hold an array, which is written element by element, or a single
            // object; an absent key or any other kind of value writes nothing for that child rule.
            JSONArray nestedArray = json.optJSONArray(key);
            if(nestedArray == null) {
                JSONObject object = json.optJSONObject(key);
                if(object != null) {
                    writeJsonToDatabase(object, entry.getValue());
                }
            } else {
                writeJsonToDatabase(nestedArray, entry.getValue());
            }
        }
        mappingInsert.execute();
    }
    private static boolean updateJsonInDatabase(JSONObject json, WonderfulWriterRule rule) {
        if(!WonderfulWriter.tableExists(rule.getPrimaryMapping().getTableName())) {
            return false;
        }
        SQLiteStatement mappingUpdate = rule.getPrimaryMapping().getUpdateStatement();
        int bindCount = 1;
        List<JsonPropertyMapping> propertyMappings = rule.getPrimaryMapping().getPropertyMappings();
        //map our base class
        for(JsonPropertyMapping mapping : propertyMappings) {
            Object value = getValueFromJsonForMapping(json, mapping);
            if(value instanceof String && value.equals("null_check"))
                value = null;
            bindValueToStatementForMapping(value, mappingUpdate, bindCount);
            // The update binds the same positions as the insert, plus the primary key value a
            // second time at n+1 for the statement's row match. With three mappings where the
            // second is the key, its value is bound at 2 and again at 4.
            if(mapping.isPrimaryKeyMapping()) {
                bindValueToStatementForMapping(value, mappingUpdate, propertyMappings.size()+1);
            }
            bindCount++;
        }
        // When no row changed, the caller falls back to an insert. Returning before the nested
        // loop keeps children from being written twice, since the insert path writes them as well.
        if(mappingUpdate.executeUpdateDelete() <= 0) {
            return false;
        }
        //map anything nested inside of our base class.
        for(Map.Entry<String, WonderfulWriterRule> entry : rule.getNestedRules().entrySet()) {
            String key = entry.getKey();
            JSONArray nestedArray = json.optJSONArray(key);
            if(nestedArray == null) {
                JSONObject object = json.optJSONObject(key);
                if(object != null) {
                    writeJsonToDatabase(object, entry.getValue());
                }
            } else {
                writeJsonToDatabase(nestedArray, entry.getValue());
            }
        }
        return true;
    }
    public static boolean deleteFromDatabase(String condition, JsonToDatabaseModelMapping modelMapping) {
        // A null condition becomes "1", which matches every row and so empties the table; any
        // condition is passed as raw SQL with no bind arguments.
        if(condition == null)
            condition = "1";
        SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();
        db.delete(modelMapping.getTableName(), condition, null);
        return true;
    }
    /**
     * Integers are widened to long and booleans are stored as 1 or 0; any other type, such as a
     * Double or a JSONObject, binds nothing at that index.
     */
    private static void bindValueToStatementForMapping(Object value, SQLiteStatement mappingStatement, int index) {
        if(value == null) {
            mappingStatement.bindNull(index);
        } else if(value instanceof String) {
            mappingStatement.bindString(index, (String)value);
        } else if(value instanceof Integer) {
            mappingStatement.bindLong(index, (Integer)value);
        } else if(value instanceof Boolean) {
            mappingStatement.bindLong(index, ((Boolean)value) ? 1 : 0);
        }
    }
    private static Object getValueFromJsonForMapping(JSONObject json, JsonPropertyMapping mapping) {
        return getValueFromJsonForMapping(json, mapping, false);
    }
    /**
     * With getFallbackValue set, it reads the mapping's fallback key and type instead, and the
     * String and Number transformation handlers are skipped. Missing keys follow org.json's opt
     * defaults: "" for strings, 0 for numbers and false for booleans. Types not listed, or Array
     * without a handler, yield null.
     */
    private static Object getValueFromJsonForMapping(JSONObject json, JsonPropertyMapping mapping, boolean getFallbackValue) {
        JsonPropertyMapping.ExpectedJsonType jsonType = getFallbackValue ? mapping.getFallbackJsonType() : mapping.getExpectedJsonType();
        String fieldKey = getFallbackValue ? mapping.getFallbackJsonKey() : mapping.getJsonKey();
        if (jsonType == JsonPropertyMapping.ExpectedJsonType.String) {
            // For strings the checks run in a fixed order: a default value wins over a fallback
            // key, which wins over null-defaulting, which wins over the handler. With {"name":
            // null} and default "N/A", the result is "N/A", and the handler is never applied when
            // any of the first three is set.
            if(mapping.getDefaultValue() != null) {
                return ((json.has(fieldKey) && !json.isNull(fieldKey)) ? json.optString(fieldKey) : mapping.getDefaultValue());
            } else if(mapping.getFallbackJsonKey() != null) {
                // The fallback key is read with optString, so when that key is absent this yields
                // "" rather than null.
                return ((json.has(fieldKey) && !json.isNull(fieldKey)) ? json.optString(fieldKey) : json.optString(mapping.getFallbackJsonKey()));
            } else if(mapping.shouldDefaultToNull()) {
                return (json.has(fieldKey) && !json.isNull(fieldKey) ? json.optString(fieldKey) : null);
            } else if (mapping.getTransformationHandler() != null && !getFallbackValue) {
                return mapping.getTransformationHandler().execute(json.optString(fieldKey));
            } else {
                return json.optString(fieldKey);
            }
        } else if (jsonType == JsonPropertyMapping.ExpectedJsonType.Number) {
            // Numbers become null for an absent or null key only when shouldDefaultToNull is set;
            // otherwise a missing key gives 0, passed through the handler if there is one.
            if(mapping.shouldDefaultToNull()) {
                return (json.has(fieldKey) && !json.isNull(fieldKey) ? json.optInt(fieldKey) : null);
            }else if (mapping.getTransformationHandler() != null && !getFallbackValue) {
                return mapping.getTransformationHandler().execute(json.optInt(fieldKey));
            } else {
                return json.optInt(fieldKey);
            }
        } else if (jsonType == JsonPropertyMapping.ExpectedJsonType.Array && mapping.getTransformationHandler() != null) {
            return mapping.getTransformationHandler().execute(json.optJSONArray(fieldKey));
        } else if (jsonType == JsonPropertyMapping.ExpectedJsonType.Boolean) {
            return json.optBoolean(fieldKey);
        } else if (jsonType == JsonPropertyMapping.ExpectedJsonType.Json) {
            // When the handler's result is the "null_check" marker and a fallback key is set, the
            // value is read again from the fallback key and type. Without a fallback key, the
            // marker passes on and the insert and update loops store null.
            Object returnValue = mapping.getTransformationHandler().execute(json.optJSONObject(fieldKey));
            if(returnValue == "null_check" && !TextUtils.isEmpty(mapping.getFallbackJsonKey())) {
                return getPropertyFallbackForJson(json, mapping);
            } else {
                return returnValue;
            }
        } else if (jsonType == JsonPropertyMapping.ExpectedJsonType.JsonArray) {
            Object returnValue = mapping.getTransformationHandler().execute(json.optJSONArray(fieldKey));
            if(returnValue == "null_check" && !TextUtils.isEmpty(mapping.getFallbackJsonKey())) {
                return getPropertyFallbackForJson(json, mapping);
            } else {
                return returnValue;
            }
        }
        return null;
    }
    private static Object getPropertyFallbackForJson(JSONObject json, JsonPropertyMapping mapping) {
        return getValueFromJsonForMapping(json, mapping, true);
    }
}
