package com.pridenor.rc2module.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.fragments.AlertDialogFragment;

/**
 * Process-wide update state recorded by the login's update check: whether an update is mandatory
 * or optional, and where it comes from (the Play Store page of this package, or a download url).
 * getInstance() is null until newInstance() runs and again after cleanInstance().
 */
public class UpdateUtil {

    private static UpdateUtil sInstance;

    private final boolean mandatory;
    private final boolean optional;
    private final boolean isPlay;
    private final String url;

    private UpdateUtil(boolean mandatory, boolean optional, boolean isPlay, String url) {
        this.mandatory = mandatory;
        this.optional = optional;
        this.isPlay = isPlay;
        this.url = url;
    }

    /**
     * Replaces the current state.
     */
    public static UpdateUtil newInstance(boolean mandatory, boolean optional, boolean isPlay, String url) {
        sInstance = new UpdateUtil(mandatory, optional, isPlay, url);
        return sInstance;
    }

    public static UpdateUtil getInstance() {
        return sInstance;
    }

    public static void cleanInstance() {
        sInstance = null;
    }

    public boolean hasOptionalUpdate() {
        return optional && !mandatory;
    }

    /**
     * Dialog offering the optional update: the positive button should call launchUpdate, the
     * negative one cleanInstance.
     */
    public static AlertDialogFragment getOptionalUpdateAlertFragment(int dialogId) {
        return AlertDialogFragment.getInstance(
                dialogId,
                RC2Module.getContext().getString(R.string.optional_update),
                RC2Module.getContext().getString(R.string.optional_update_body),
                RC2Module.getContext().getString(R.string.update),
                RC2Module.getContext().getString(R.string.optional_update_later)
        );
    }

    /**
     * Opens the store page of this package when the update is on the Play Store, else the url.
     */
    public void launchUpdate(Activity activity) {
        Intent intent;
        if (isPlay || TextUtils.isEmpty(url)) {
            String packageName = activity.getPackageName();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // No store app: open the store page in a browser instead.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
