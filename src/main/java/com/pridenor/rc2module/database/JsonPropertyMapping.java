/*
 * Holds the settings for copying one JSON property into one database column: the key to read, the
 * target column and the expected JSON type, plus optional extras such as a fallback key and type,
 * a string default, a null-default flag, a primary-key marker and a transformation callback. The
 * constructor fixes the key, column and type. The optional settings start as null or false and are
 * filled in through setters afterwards. JsonToDatabaseModelMapping creates these objects and reads
 * their column names and primary-key flag when it builds SQL.
 */
package com.pridenor.rc2module.database;

@SuppressWarnings({"unused", "WeakerAccess"})
public class JsonPropertyMapping {

    private String jsonKey;
    private String columnName;
    // JsonToDatabaseModelMapping.getUpdateStatement reads this flag to choose the column for its
    // WHERE clause.
    private boolean isPrimaryKeyMapping;
    private JsonPropertyTransformationHandler transformationHandler;
    private ExpectedJsonType expectedJsonType;
    private String fallbackJsonKey;
    // This can stay null while fallbackJsonKey is set, because mapJsonStringToColumnWithFallback
    // sets only the key.
    private ExpectedJsonType fallbackJsonType;
    private String defaultValue;
    private boolean shouldDefaultToNull;

    public JsonPropertyMapping(String jsonKey, String columnName, ExpectedJsonType expectedType) {
        this.jsonKey = jsonKey;
        this.columnName = columnName;
        this.expectedJsonType = expectedType;
    }

    public String getJsonKey() {
        return jsonKey;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isPrimaryKeyMapping() {
        return isPrimaryKeyMapping;
    }

    public JsonPropertyTransformationHandler getTransformationHandler() {
        return transformationHandler;
    }

    public ExpectedJsonType getExpectedJsonType() {
        return expectedJsonType;
    }

    public String getFallbackJsonKey() {
        return fallbackJsonKey;
    }

    public ExpectedJsonType getFallbackJsonType() {
        return fallbackJsonType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean shouldDefaultToNull() {
        return shouldDefaultToNull;
    }

    public void setFallbackJsonKey(String fallbackJsonKey) {
        this.fallbackJsonKey = fallbackJsonKey;
    }

    public void setFallbackJsonType(ExpectedJsonType fallbackJsonType) {
        this.fallbackJsonType = fallbackJsonType;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setPrimaryKeyMapping(boolean primaryKeyMapping) {
        isPrimaryKeyMapping = primaryKeyMapping;
    }

    public void setShouldDefaultToNull(boolean shouldDefaultToNull) {
        this.shouldDefaultToNull = shouldDefaultToNull;
    }

    public void setTransformationHandler(JsonPropertyTransformationHandler transformationHandler) {
        this.transformationHandler = transformationHandler;
    }

    // The JSON value type a mapping declares for its primary key and, where one is set, its
    // fallback key.
    public enum ExpectedJsonType {
        Number,
        String,
        Boolean,
        Array,
        Json,
        JsonArray
    }

    // Callback that receives the raw JSON value and returns a replacement; the Object return type
    // lets it change the value's type.
    public static abstract class JsonPropertyTransformationHandler {
        public abstract Object execute(Object jsonObject);
    }

}
