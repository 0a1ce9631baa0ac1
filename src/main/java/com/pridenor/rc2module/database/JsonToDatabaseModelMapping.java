/*
 * Collects JsonPropertyMapping entries for one table and turns them into cached SQLite insert and
 * update statements. Each map* helper creates its entry through mapJsonKeyToColumn, which appends
 * it to an ordered list, and then sets optional fields on it. The list order fixes the column
 * order, so the bind indexes of both statements follow the order of the map* calls. Each statement
 * is compiled on its first request and then reused. All mappings must therefore be registered
 * before that first call, or they will be missing from the SQL.
 */
package com.pridenor.rc2module.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class JsonToDatabaseModelMapping {

    private String tableName;
    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatement;
    private boolean allowUpdate;
    // Keeps registration order and has no duplicate check, so mapping one column twice puts it in
    // the SQL twice.
    private final List<JsonPropertyMapping> propertyMappings = new ArrayList<>();

    public JsonToDatabaseModelMapping(String tableName, SQLiteDatabase database, DatabaseUpdatePolicy updatePolicy) {
        this.tableName = tableName;
        this.database = database;
        // Only the UPDATE policy sets allowUpdate; INSERT or null leaves it false. Whether a row is
        // updated is decided by the writer rule's merge policy, not by this flag.
        allowUpdate = updatePolicy == DatabaseUpdatePolicy.UPDATE;
    }

    // The primary-key flag set here is what later gives the update statement its WHERE clause.
    public JsonPropertyMapping mapJsonNumberToPrimaryKeyColumn(String jsonPropertyName, String databaseColumnName) {
        JsonPropertyMapping mapping = mapJsonKeyToColumn(jsonPropertyName, databaseColumnName, JsonPropertyMapping.ExpectedJsonType.Number);
        mapping.setPrimaryKeyMapping(true);
        return mapping;
    }

    public JsonPropertyMapping mapJsonStringToColumn(String jsonPropertyName, String databaseColumnName, String defaultValue) {
        JsonPropertyMapping mapping = mapJsonKeyToColumn(jsonPropertyName, databaseColumnName, JsonPropertyMapping.ExpectedJsonType.String);
        mapping.setDefaultValue(defaultValue);
        return mapping;
    }

    public JsonPropertyMapping mapJsonKeyToColumn(String jsonPropertyName, String databaseColumnName, JsonPropertyMapping.ExpectedJsonType expectedType) {
        JsonPropertyMapping map = new JsonPropertyMapping(jsonPropertyName, databaseColumnName, expectedType);
        propertyMappings.add(map);
        return map;
    }

    // Marks the mapping with shouldDefaultToNull, so a caller can tell it apart from a plain
    // mapping.
    public JsonPropertyMapping mapJsonKeyToColumnPreserveNull(String jsonPropertyName, String databaseColumnName, JsonPropertyMapping.ExpectedJsonType expectedType) {
        JsonPropertyMapping mapping = mapJsonKeyToColumn(jsonPropertyName, databaseColumnName, expectedType);
        mapping.setShouldDefaultToNull(true);
        return mapping;
    }

    public JsonPropertyMapping mapJsonKeyToColumnWithTransformation(String jsonPropertyName, String databaseColumnName, JsonPropertyMapping.ExpectedJsonType expectedType, JsonPropertyMapping.JsonPropertyTransformationHandler transformationHandler) {
        JsonPropertyMapping mapping = mapJsonKeyToColumn(jsonPropertyName, databaseColumnName, expectedType);
        mapping.setTransformationHandler(transformationHandler);
        return mapping;
    }

    public JsonPropertyMapping mapJsonKeyToColumnWithTransformationAndFallback(String jsonPropertyJsonName, String databaseColumnName, JsonPropertyMapping.ExpectedJsonType expectedJsonType, JsonPropertyMapping.JsonPropertyTransformationHandler transformationHandler, String fallbackJsonPropertyName, JsonPropertyMapping.ExpectedJsonType fallbackPropertyType) {
        JsonPropertyMapping mapping = mapJsonKeyToColumn(jsonPropertyJsonName, databaseColumnName, expectedJsonType);
        mapping.setTransformationHandler(transformationHandler);
        mapping.setFallbackJsonKey(fallbackJsonPropertyName);
        mapping.setFallbackJsonType(fallbackPropertyType);
        return mapping;
    }

    // Only the fallback key is set here. The fallback type stays null, unlike the
    // transformation-and-fallback variant.
    public JsonPropertyMapping mapJsonStringToColumnWithFallback(String jsonPropertyJsonName, String fallbackJsonPropertyName, String databaseColumnName) {
        JsonPropertyMapping mapping = mapJsonKeyToColumn(jsonPropertyJsonName, databaseColumnName, JsonPropertyMapping.ExpectedJsonType.String);
        mapping.setFallbackJsonKey(fallbackJsonPropertyName);
        return mapping;
    }

    // Bind indexes run from 1 in list order. For example, mappings id and name in table t give
    // "INSERT INTO t (id, name) VALUES (?, ?)". With no mappings the text is "INSERT INTO t ()
    // VALUES ()", which SQLite rejects when compiling.
    public SQLiteStatement getInsertStatement() {
        if(insertStatement == null) {
            String queryString = String.format("INSERT INTO %s (", tableName);
            // len counts the mappings seen so far. It is used to leave out the comma after the
            // last column and then gives the number of placeholders.
            int len = 0;
            for (JsonPropertyMapping pm : propertyMappings) {
                len++;
                queryString += pm.getColumnName() + (len == propertyMappings.size() ? "" : ", ");
            }
            queryString += ") VALUES (";
            for (int i = 1; i <= len; i++) {
                queryString += "?" + (i == len ? "" : ", ");
            }
            queryString += ")";

            insertStatement = database.compileStatement(queryString);
        }
        return insertStatement;
    }

    // Every mapped column, the key included, goes into SET, and the key is repeated in WHERE. For
    // example, id as the key plus name gives "UPDATE t SET id = ?, name = ?  WHERE id = ?", so the
    // key value binds at index 3.
    public SQLiteStatement getUpdateStatement() {
        if(updateStatement == null) {
            String queryString = String.format("UPDATE %s SET ", tableName);
            int len = 0;
            JsonPropertyMapping primaryKeyMapping = null;
            for (JsonPropertyMapping pm : propertyMappings) {
                len++;
                queryString += pm.getColumnName() + (len == propertyMappings.size() ? " = ? " : " = ?, ");
                // If several mappings are flagged as keys, the last one in the list wins.
                if(pm.isPrimaryKeyMapping()) primaryKeyMapping = pm;
            }
            // Without a key mapping no WHERE clause is added, and the compiled statement applies
            // to every row of the table.
            if(primaryKeyMapping != null) {
                queryString += String.format("WHERE %s = ?", primaryKeyMapping.getColumnName());
            }
            updateStatement = database.compileStatement(queryString);
        }
        return updateStatement;
    }

    // Returns the internal list itself. Changes made through it affect only statements that have
    // not been compiled yet.
    public List<JsonPropertyMapping> getPropertyMappings() {
        return propertyMappings;
    }

    public String getTableName() {
        return tableName;
    }

    public enum DatabaseUpdatePolicy {
        UPDATE,
        INSERT
    }

}
