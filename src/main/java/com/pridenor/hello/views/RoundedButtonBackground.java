package com.pridenor.hello.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

/**
 * Class to abstract the creation of button states - we apply rounded corners now, but that will
 * no doubt have to change to a more complex series of drawables to support skins
 */
public class RoundedButtonBackground extends StateListDrawable {

    public RoundedButtonBackground(int borderColor, int fillColor, float roundPx, int strokeWidth) {
        super();

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(roundPx);
        shape.setStroke(strokeWidth, borderColor);
        shape.setColor(fillColor);

        GradientDrawable shapePressed = new GradientDrawable();
        shapePressed.setCornerRadius(roundPx);
        shapePressed.setColor(fillColor);
        // Pressed uses a darker border color
        float[] hsv = new float[3];
        Color.colorToHSV(borderColor, hsv);
        // Brightness is scaled to 60%, so 1.0 becomes 0.6. Hue and saturation are kept.
        hsv[2] = hsv[2] * 0.6f;

        int pressedBorderColor = Color.HSVToColor(hsv);
        shapePressed.setStroke(strokeWidth, pressedBorderColor);

        // The pressed state must be added before the wildcard. StateListDrawable uses the first
        // matching entry, and WILD_CARD matches every state.
        addState(new int[] {android.R.attr.state_pressed}, shapePressed);
        addState(StateSet.WILD_CARD, shape);
    }

    public RoundedButtonBackground(int borderColor, int fillColor) {
        // Uses a 16 px corner radius and a 3 px stroke.
        this(borderColor, fillColor, 16f, 3);
    }
}
