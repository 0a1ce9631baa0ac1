/*
 * A ListView that passes each scroll-change callback to one optional listener before the normal
 * handling.
 */
package com.pridenor.rc2module.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollListenListView extends ListView {

    private OnScrollListener mListener;

    public ScrollListenListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollListenListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListenListView(Context context) {
        super(context);
    }

    public interface OnScrollListener {

        /**
         * Passes the view itself so that one listener can serve several lists.
         */
        void onScrollChanged(ScrollListenListView listView, int l, int t, int oldl, int oldt);

    }

    public void setOnScrollChangedListener(OnScrollListener listener) {
        // Replaces any earlier listener; null stops the callbacks.
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (mListener != null) {
            // Runs before super, so the listener sees the change first.
            mListener.onScrollChanged(this, l, t, oldl, oldt);
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
