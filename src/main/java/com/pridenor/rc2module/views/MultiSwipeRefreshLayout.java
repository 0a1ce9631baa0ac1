package com.pridenor.rc2module.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SwipeRefreshLayout whose pull works on whichever of several children is showing (for example a
 * list, its empty view and an offline view). The pull is blocked only while the visible one of
 * those children can still scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private int[] mSwipeableChildIds = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ids of the descendants the pull gesture watches.
     */
    public void setSwipeableChildren(int... ids) {
        mSwipeableChildIds = ids != null ? ids.clone() : new int[0];
    }

    @Override
    public boolean canChildScrollUp() {
        if (mSwipeableChildIds.length == 0) {
            return super.canChildScrollUp();
        }
        for (int id : mSwipeableChildIds) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        // Every showing child is at its top (or none is showing): let the pull through.
        return false;
    }
}
