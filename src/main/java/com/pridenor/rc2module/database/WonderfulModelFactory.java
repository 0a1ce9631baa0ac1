/*
 * Builds one model of type T from the wrapper's current row. WonderfulCursorAdapter calls it once
 * for each uncached position.
 */
package com.pridenor.rc2module.database;

public abstract class WonderfulModelFactory<T> {
    public abstract T newFromCursorWrapper(WonderfulCursorWrapper cursorWrapper);
}
