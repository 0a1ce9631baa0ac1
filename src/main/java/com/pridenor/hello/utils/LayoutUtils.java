/*
 * Computes the pixel height of the top header area as the status bar height plus the theme's
 * action bar size; each part is added only when it resolves, so a missing one counts as zero.
 */
package com.pridenor.hello.utils;

import android.util.TypedValue;

import com.pridenor.hello.HelloApplication;
import com.pridenor.rc2module.RC2Module;

public class LayoutUtils {
    public static int getHeaderSize() {
        int headerSize = 0;

        int statusBarHeight = 0;
        // The status bar height is looked up by name from the platform's own resources, and an id
        // of 0 means it was not found.
        int resourceId = RC2Module.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = RC2Module.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        headerSize = headerSize + statusBarHeight;


        TypedValue tv = new TypedValue();
        if (HelloApplication.getAppContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            headerSize = headerSize + RC2Module.getContext().getResources().getDimensionPixelSize(tv.resourceId);
        }
        return headerSize;
    }
}
