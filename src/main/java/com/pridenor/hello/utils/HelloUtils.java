package com.pridenor.hello.utils;

import android.content.SharedPreferences;

import com.pridenor.rc2module.RC2Module;

/**
 * Extra utilities that don't really fit in anywhere else.
 */

public class HelloUtils {

    /**
     * Save the ID of the last event that was
     * loaded for subsequent logins
     *
     * @param eventId - Event ID of last event loaded
     */
    public static void setLastEventLoaded(int eventId) {
        // apply() writes to disk asynchronously. A read straight afterwards still sees the new
        // value.
        SharedPreferences.Editor editor = RC2Module.getSharedPreferences().edit();
        editor.putInt("lastevent", eventId);
        editor.apply();
    }

    /**
     * Get the ID of the last event that was loaded
     *
     * @return - ID of the last event loaded
     */
    public static int getLastEventLoaded() {
        // Returns -1 when no event has been saved yet.
        return RC2Module.getSharedPreferences().getInt("lastevent", -1);
    }

    public static void setAskedAboutSave(boolean asked) {
        SharedPreferences.Editor editor = RC2Module.getSharedPreferences().edit();
        editor.putBoolean("askedaboutsave", asked);
        editor.apply();
    }

    public static boolean askedAboutSavedLogin() {
        // Stays false until setAskedAboutSave(true) is stored.
        return RC2Module.getSharedPreferences().getBoolean("askedaboutsave", false);
    }

}
