/*
 * Turns connectivity broadcasts into app-local ones: each received intent triggers a check of the
 * active network and a CONNECTION_GOOD or CONNECTION_LOST broadcast through LocalBroadcastManager.
 */
package com.pridenor.rc2module.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.pridenor.rc2module.RC2Module;

public class NetworkUtils extends BroadcastReceiver {

    /**
     * Action names are prefixed with the package name and computed when the class loads, so
     * RC2Module's context must be available before this class is first used.
     */
    public static final String CONNECTION_LOST = RC2Module.getContext().getPackageName() + ".CONNECTION_LOST";
    public static final String CONNECTION_GOOD = RC2Module.getContext().getPackageName() + ".CONNECTION_GOOD";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        Intent connectionIntent = new Intent(CONNECTION_LOST);
        // Any non-null active network counts as good; its connected state is not checked.
        if (networkInfo != null) {
            connectionIntent = new Intent(CONNECTION_GOOD);
        }

        // Broadcast the result of the connection
        LocalBroadcastManager.getInstance(context).sendBroadcast(connectionIntent);
    }
}
