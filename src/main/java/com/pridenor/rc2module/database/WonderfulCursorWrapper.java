/*
 * Reads column values by name from a cursor's current row as Integer, Long, String or null. Each
 * column's index and type are cached in a map keyed by name, and the cached type comes from the
 * row that was current at the first lookup.
 */
package com.pridenor.rc2module.database;

import android.database.Cursor;
import android.util.Pair;

import java.util.HashMap;

public class WonderfulCursorWrapper {
    /**
     * The pair holds the column index, which is -1 when the column is missing, and the Cursor
     * field type, where 0 means the type is still unknown.
     */
    private final HashMap<String, Pair<Integer, Integer>> columnIndexCache = new HashMap<>();
    private Cursor cursor;

    public WonderfulCursorWrapper(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Returns null for a missing column, for SQL NULL, and for types other than integer and
     * string, such as float or blob.
     */
    public Object valueForColumnName(String column) {
        Integer columnIndex = getCachedColumnIndexForCursor(column);
        if (columnIndex != -1) {
            // A null in this row returns null whatever type was cached from an earlier row.
            if (this.cursor.isNull(columnIndex)) {
                return null;
            }
            int type = getCachedColumnTypeForCursor(column);
            if (type == Cursor.FIELD_TYPE_INTEGER) {
                // An int where the value fits, else the whole long.
                long value = this.cursor.getLong(columnIndex);
                return value == (int) value ? (Object) (int) value : (Object) value;
            } else if (type == Cursor.FIELD_TYPE_STRING) {
                return this.cursor.getString(columnIndex);
            }
        }
        return null;
    }

    public Integer getCachedColumnIndexForCursor(String column) {
        Pair<Integer, Integer> cachedColumnPair = columnIndexCache.get(column);
        // A cache hit returns the index even when the stored type is still 0.
        if (cachedColumnPair != null) {
            return cachedColumnPair.first;
        } else {
            Integer columnIndex = cursor.getColumnIndex(column);
            Integer fieldType = 0;
            if (columnIndex != -1) {
                fieldType = this.cursor.getType(columnIndex);
            }
            columnIndexCache.put(column, new Pair<>(columnIndex, fieldType));
            return columnIndex;
        }
    }

    public Integer getCachedColumnTypeForCursor(String column) {
        Pair<Integer, Integer> cachedColumnPair = columnIndexCache.get(column);
        // A stored 0 is Cursor.FIELD_TYPE_NULL, so the type is read again. For example, a column
        // first seen null on row 0 is cached as (4, 0). On a later row holding text it rereads
        // type 3, FIELD_TYPE_STRING, and caches (4, 3).
        if (cachedColumnPair != null && cachedColumnPair.second != 0) {
            return cachedColumnPair.second;
        } else {
            Integer columnIndex = cursor.getColumnIndex(column);
            Integer fieldType = 0;
            if (columnIndex != -1) {
                fieldType = this.cursor.getType(columnIndex);
            }
            columnIndexCache.put(column, new Pair<>(columnIndex, fieldType));
            return fieldType;
        }
    }
}
