/*
 * Sets up app-wide services once when the process starts and exposes a few static and per-instance
 * helpers to the rest of the app. onCreate stores the application context, starts Crashlytics,
 * initialises RC2Module, creates the shared database and listens for connectivity changes, in that
 * order. The stored context is what getAppContext hands out later. getDefaultTracker builds one
 * analytics tracker on first use and returns that same object afterwards.
 */
package com.pridenor.hello;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.util.NetworkUtils;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;

public class HelloApplication extends Application {

    private static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept in a static field so code without its own Context can reach it; getAppContext
        // returns null until this line has run.
        applicationContext = getApplicationContext();

        Fabric.with(this, new Crashlytics());

        // RC2Module is initialised before the shared database is created, passing the app name,
        // two sets of base and token URLs, several fixed strings and two boolean flags.
        RC2Module.init(applicationContext, "Hello", "https://portal.partner.example", "/api/v2.2/", "https://portal.partner.example/oauth2/token", "e7YKfCZ2X4mvJwhvLpL+sg==",  "dAFRDBgrEAaWlzZkt7Zw9iUT2wDsCYZDIi3IV6wY/YNVSfMxdz//Y5CRajrqQFjuRkH6FbAiMRpTT1xE+UKmdA==", "w8rWvI8KL/nmRpsyhU6vBQ==", "K0Sgdh/iu1UleEtMK25pSviLUsmhd73ljEqi1zUr26VS9mtjihvtHM/jQCLAc1J2qIq4XUD4jP0mGGXDUSLB0A==", "https://pass.example/api/v2/", "https://pass.example/oauth2/token", "o4Y7dQ2vQrrNVDpXu8ng7g==", "SXX62Fbwf2Og3zTqBZmnLYxVFEjAkJtiI0cq6LeD/elcW8PsgI2jKUlzS/fKzp9n2930nqpo++6bq9nup9X0yA==", false, true);

        HashSet<String> tables = new HashSet<>();
        tables.add("users");
        tables.add("events");
        tables.add("forms");
        tables.add("evaluations");
        tables.add("documents");
        tables.add("schedules");
        tables.add("sessions");
        tables.add("notifications");
        tables.add("hello");
        // Opens the shared database at version 9 with the table names above; because they sit in a
        // HashSet, a repeated name would be stored only once.
        RC2DatabaseHelper.initializeSharedDatabase(this, 9, tables, false);

        // Connectivity changes reach a receiver only when it is registered at run time.
        registerReceiver(new NetworkUtils(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private Tracker tracker;

    public static Context getAppContext() {
        return applicationContext;
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network yields null here, so offline or airplane mode returns false instead of
        // throwing.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Synchronized so two threads calling at once cannot each create a tracker; after the first
     * call the cached field is always returned.
     */
    public synchronized Tracker getDefaultTracker() {

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-00000000-0");
        }

        return tracker;
    }

}
