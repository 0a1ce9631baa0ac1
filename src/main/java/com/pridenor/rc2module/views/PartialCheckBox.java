/*
 * A TextView that shows one of three check images, partial, selected or unselected, on its left or
 * right side.
 */
package com.pridenor.rc2module.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;

/**
 * This class is used for Box's that allow a check or uncheck but also sometimes have state as "Partial"
 */
public class PartialCheckBox extends TextView {

    /**
     * Static, so each is loaded once from the module context when the class is loaded, and every
     * instance shares the same Drawable object.
     */
    public static final Drawable PARTIAL = ContextCompat.getDrawable(RC2Module.getContext(), R.drawable.check_partial);
    public static final Drawable SELECTED = ContextCompat.getDrawable(RC2Module.getContext(), R.drawable.check_selected);
    public static final Drawable UNSELECTED = ContextCompat.getDrawable(RC2Module.getContext(), R.drawable.check_unselected);

    private boolean mRightCheckbox;

    private int mMaximum;

    protected PartialCheckBox(Context context) {
        super(context);
    }

    public void setMaximum(int maximum) {
        mMaximum = maximum;
    }

    private void setDrawable(Drawable drawable) {

        // The call sets all four sides, so the image on the unused side is cleared.
        if (mRightCheckbox) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }
}
