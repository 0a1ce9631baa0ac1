/*
 * Shortens a TextView's text to fit its max line count by dropping whole words and adding "...",
 * and redoes this at draw time. onTextChanged and setMaxLines mark the text stale and keep the
 * full text. On the next onDraw, resetText measures the text at the current width and sets the
 * shortened text. Registered listeners are told whenever the ellipsized state flips.
 */
package com.pridenor.rc2module.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to add elipsis to a textview
 */

public class EllipsizingTextView extends TextView {

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    private boolean isEllipsized;
    /**
     * Set by setMaxLines and by text changes not made here; cleared once resetText has run.
     */
    private boolean isStale;
    /**
     * True only while resetText sets the shortened text, so onTextChanged does not overwrite
     * fullText with it.
     */
    private boolean programmaticChange;
    private String fullText;
    /**
     * -1 means no limit, and resetText then leaves the full text as is.
     */
    private int maxLines = -1;
    /**
     * Kept with the padding below so createWorkingLayout measures lines with the same spacing the
     * view draws.
     */
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        isStale = true;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Clears any built-in ellipsizing, since the setEllipsize override below ignores
            // callers.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // Keeps the text up to the end of the last allowed line, so for maxLines 2 it cuts
                // at getLineEnd(1).
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Drops the last word until the text plus "..." fits; if no space is left, the
                // loop stops and the text may still overflow.
                while (createWorkingLayout(workingText + "...").getLineCount() > maxLines) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + "...";
                ellipsized = true;
            }
        }
        // Calls setText only on a real change, which avoids needless text-change callbacks and
        // redraws.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                // Reset in finally so that later user text changes are still recorded if setText
                // throws.
                programmaticChange = false;
            }
        }
        isStale = false;
        // Listeners hear only transitions, not every redraw.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    private Layout createWorkingLayout(String workingText) {
        int width = 0;
        if (getCompoundDrawables()[2] != null) {
            width = getCompoundDrawables()[2].getMinimumWidth();
        }
        // If both are set, the relative end drawable's width replaces the plain right drawable's
        // width.
        if (getCompoundDrawablesRelative()[2] != null) {
            width = getCompoundDrawablesRelative()[2].getMinimumWidth();
        }

        // The text is measured against the view width minus the horizontal padding and the end
        // drawable.
        return new StaticLayout(workingText, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight() - width, Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
    }

    /**
     * A no-op, so that built-in truncation cannot be turned back on to fight resetText.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

}
