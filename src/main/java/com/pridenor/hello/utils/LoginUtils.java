/*
 * Runs the steps after a login. A successful client configuration fetch either downloads the
 * stored branding theme or resets branding, and then fetches the mobile events. A finished event
 * fetch opens the event list, or opens the event list with the single event loaded on top, and
 * closes the login activity. The onEvent handlers are called with the completion events of these
 * tasks, and they share the login activity and preferences passed to the constructor.
 */
package com.pridenor.hello.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.activities.BaseLoginActivity;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.tasks.DownloadFileTask;
import com.pridenor.rc2module.tasks.GetAllEventsTask;
import com.pridenor.rc2module.tasks.GetClientConfigurationsTask;
import com.pridenor.rc2module.tasks.GetMyProfileTask;

public class LoginUtils {
    private BaseLoginActivity activity;

    private SharedPreferences preferences;

    public LoginUtils(BaseLoginActivity activity, SharedPreferences prefs) {
        this.activity = activity;

        preferences = prefs;
    }

    public void deleteData() {
        BrandingManager.sharedManager().deleteCurrentThemeFile();
    }

    // Client configurations loaded
    public void onEvent(GetClientConfigurationsTask.ClientConfigurationsComplete event) {
        // Status 1 is taken as success; any other status shows a generic error dialog and the
        // chain stops here.
        if (event.getStatus() == 1) {
            // Retrieve branding theme file name persisted
            String themeName = preferences.getString("hello_theme_file", "");

            // Check if theme is empty
            if (!TextUtils.isEmpty(themeName)) {
                // file not empty, download the file
                DownloadFileTask downloadTheme = new DownloadFileTask(activity, themeName, "branding_theme.zip");
                // The download's completion goes to the DownloadFileTask handler below, which
                // carries on to loginSuccessful.
                downloadTheme.execute();
            } else {
                // file is empty delete current theme file
                BrandingManager.reset();
                // With no theme name stored, the download step is skipped and the events are
                // fetched right away.
                loginSuccessful();
            }
        } else {
            AlertDialogFragment alertFragment = AlertDialogFragment.getGenericErrorInstance();

            activity.getSupportFragmentManager().beginTransaction().add(alertFragment, null).commit();
        }
    }

    // Branding theme download complete
    public void onEvent(DownloadFileTask.DownloadFileTaskComplete event) {
        // A failed download skips loading the theme but still reaches loginSuccessful, so branding
        // problems never block the login.
        if (event.getSuccess()) {
            Boolean loadedTheme = BrandingManager.sharedManager().loadTheme(event.getOutputFile());

            // loadTheme should never return false, but what if?
            // Assume OK...
            if (!loadedTheme) {
                Toast.makeText(activity, R.string.msg_theme_load_error, Toast.LENGTH_SHORT).show();
            }

        }

        loginSuccessful();
    }

    private void loginSuccessful() {
        // Limited to mobile events; the result comes back through the GetAllEventsComplete handler
        // below.
        GetAllEventsTask getEvents = new GetAllEventsTask(null, null, true, activity);
        getEvents.setFromHello(true);
        getEvents.setMobileEventsOnly();
        getEvents.execute();
    }

    public void onEvent(GetAllEventsTask.GetAllEventsComplete event) {

        // Only handle events started from a login activity
        if (!(event.getActivity() instanceof BaseLoginActivity)) {
            return;
        }

        if (event.getStatus() == 1) {
            Intent eventIntent = new Intent(activity, EventListActivity.class);

            // Given exactly one event, the list intent goes first and the load intent last, so the
            // loaded event shows on top with the list beneath it for Back; given zero or several
            // events, only the list opens.
            if (event.getResponse().size() == 1) {
                // Only a single event, skip the list
                Intent[] intents = new Intent[2];
                intents[0] = eventIntent;

                intents[1] = EventLoadActivity.getStartIntent(activity, event.getResponse().get(0).getEventId());

                activity.startActivities(intents);
            } else {
                activity.startActivity(eventIntent);
            }
            // Finishes the login activity on success; on error it stays to show the dialog.
            activity.finish();
        } else {
            AlertDialogFragment alertFragment = AlertDialogFragment.getGenericErrorInstance();

            activity.getSupportFragmentManager().beginTransaction().add(alertFragment, null).commit();
        }
    }

    public void onEvent(GetMyProfileTask.MyProfileComplete event) {


    }
}
