/*
 * Adapts a cursor to list views by turning each row into a model of type T through a factory and
 * caching it by cursor position, so subclasses build and bind views from models. The factory reads
 * through a WonderfulCursorWrapper around the same cursor, relying on CursorAdapter having moved
 * that cursor to the row being shown. Replacing the cursor rebuilds the wrapper and empties the
 * cache, so positions never map to models from the old cursor.
 */
package com.pridenor.rc2module.database;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class WonderfulCursorAdapter<T> extends CursorAdapter {
    /**
     * Models keyed by cursor position, filled lazily as rows are shown.
     */
    protected final SparseArray<T> datasource;
    protected WonderfulCursorWrapper cursorWrapper;
    protected WonderfulModelFactory<T> wonderfulModelFactory;

    public abstract View newView(Context context, T dbRow, ViewGroup viewGroup);

    public abstract void bindView(View view, Context context, T dbRow);

    public WonderfulCursorAdapter(Context context, Cursor cursor, int flags, WonderfulModelFactory<T> wonderfulModelFactory) {
        super(context, cursor, flags);
        this.datasource = new SparseArray<>();
        this.cursorWrapper = new WonderfulCursorWrapper(cursor);
        this.wonderfulModelFactory = wonderfulModelFactory;
    }

    /**
     * Returns only cached models without reading the cursor, so a position not yet shown gives
     * null.
     */
    public Object getItem(int position) {
        return this.datasource.get(position);
    }

    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        this.cursorWrapper = new WonderfulCursorWrapper(cursor);
        this.datasource.clear();
    }

    public Cursor swapCursor(Cursor cursor) {
        // The wrapper and cache are replaced before super, so anything the swap triggers sees the
        // new cursor state.
        this.cursorWrapper = new WonderfulCursorWrapper(cursor);
        this.datasource.clear();
        return super.swapCursor(cursor);
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Together with bindView, this builds a row's model at most once per position until the
        // cursor changes.
        T cachedRow = this.datasource.get(cursor.getPosition());
        if (cachedRow != null) {
            return newView(context, cachedRow, viewGroup);
        }

        T dbRow = this.wonderfulModelFactory.newFromCursorWrapper(this.cursorWrapper);
        this.datasource.put(cursor.getPosition(), dbRow);
        return newView(context, dbRow, viewGroup);
    }

    public void bindView(View view, Context context, Cursor cursor) {
        T cachedRow = this.datasource.get(cursor.getPosition());
        if (cachedRow != null) {
            bindView(view, context, cachedRow);
        } else {
            T dbRow = this.wonderfulModelFactory.newFromCursorWrapper(this.cursorWrapper);
            this.datasource.put(cursor.getPosition(), dbRow);
            bindView(view, context, dbRow);
        }
    }
}
