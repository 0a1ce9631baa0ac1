package com.pridenor.hello.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Small count bubble (the unread alerts of an event row): white bold text on a round red
 * background that stretches into a pill for longer counts. The look is set in code; only a
 * background given in XML replaces the bubble.
 */
public class BadgeView extends TextView {

    private static final int BADGE_COLOR = Color.parseColor("#E53935");

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int padding = dpToPx(5);
        int minSize = dpToPx(20);

        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setSingleLine(true);
        setMinWidth(minSize);
        setMinimumWidth(minSize);
        setMinHeight(minSize);
        setMinimumHeight(minSize);
        setPadding(padding, 0, padding, 0);

        if (getBackground() == null) {
            GradientDrawable bubble = new GradientDrawable();
            bubble.setShape(GradientDrawable.RECTANGLE);
            // A radius of half the minimum size makes a circle for one digit, a pill for more.
            bubble.setCornerRadius(minSize / 2f);
            bubble.setColor(BADGE_COLOR);
            setBackground(bubble);
        }
    }

    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()));
    }
}
