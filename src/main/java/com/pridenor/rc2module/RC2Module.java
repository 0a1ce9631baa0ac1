/*
 * Holds process-wide configuration in public static fields and a stored application Context, and
 * init fills them before any other code reads them. init stores the context and starts Joda-Time's
 * Android support. It then copies the server URLs, API version and client credentials, letting
 * system properties override URL hosts through setting, and records the logging and production
 * flags. Last, it clears any temporary domain-login session. getContext, getSharedPreferences and
 * isConnectedToInternet all read the stored context, so they depend on init having run first.
 */
package com.pridenor.rc2module;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pridenor.rc2module.util.DomainLoginUtils;

import net.danlew.android.joda.JodaTimeAndroid;

public class RC2Module {

    /**
     * DEBUG and IS_PRODUCTION are boxed Booleans that stay null until init assigns them, so
     * unboxing either one earlier throws.
     */
    public static Boolean DEBUG;
    public static Boolean IS_PRODUCTION;

    public static String RP_BASE_URL;
    public static String RP_OAUTH_URL;
    public static String RP_CLIENT_ID;
    public static String RP_CLIENT_SECRET;

    public static String RC2_BASE_URL;
    public static String RC2_API_VERSION;
    public static String RC2_OAUTH_URL;
    public static String RC2_CLIENT_ID_STAGING;
    public static String RC2_CLIENT_SECRET_STAGING;
    public static String RC2_CLIENT_ID_PROD;
    public static String RC2_CLIENT_SECRET_PROD;

    public static String appName;

    /**
     * Assigned only by init; it stays null before that.
     */
    private static Context sContext;

    public static void init(
            Context context,
            String appName,
            String rc2BaseUrl,
            String rc2ApiVersion,
            String rc2OauthUrl,
            String rc2ClientIdStaging,
            String rc2ClientSecretStaging,
            String rc2ClientIdProd,
            String rc2ClientSecretProd,
            String rpBaseUrl,
            String rpOauthUrl,
            String rpClientId,
            String rpClientSecret,
            boolean showLogging,
            boolean isProduction
                    )
    {
        RC2Module.sContext = context;
        RC2Module.appName = appName;
        JodaTimeAndroid.init(RC2Module.sContext);

        // Both portal URLs read the same property, so one override redirects the base and OAuth
        // URLs together.
        RC2Module.RC2_BASE_URL = setting("hello.portal.url", rc2BaseUrl);
        RC2Module.RC2_API_VERSION = rc2ApiVersion;
        RC2Module.RC2_OAUTH_URL = setting("hello.portal.url", rc2OauthUrl);
        RC2Module.RC2_CLIENT_ID_STAGING = rc2ClientIdStaging;
        RC2Module.RC2_CLIENT_SECRET_STAGING = rc2ClientSecretStaging;
        RC2Module.RC2_CLIENT_ID_PROD = rc2ClientIdProd;
        RC2Module.RC2_CLIENT_SECRET_PROD = rc2ClientSecretProd;

        // Both RP URLs also share one property, so they are redirected together.
        RC2Module.RP_BASE_URL = setting("hello.recpass.url", rpBaseUrl);
        RC2Module.RP_OAUTH_URL = setting("hello.recpass.url", rpOauthUrl);
        RC2Module.RP_CLIENT_ID = rpClientId;
        RC2Module.RP_CLIENT_SECRET = rpClientSecret;

        RC2Module.DEBUG = showLogging;
        RC2Module.IS_PRODUCTION = isProduction;

        DomainLoginUtils.clearTempSession();
    }

    /**
     * The system property of that name, when set, replaces the scheme and host of the URL, which
     * points the app at another server (such as the server replacement in stubs/).
     */
    private static String setting(String name, String url) {
        String address = System.getProperty(name);
        return address == null ? url : url.replaceFirst("^https?://[^/]+", address);
    }

    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getSharedPreferences() {
        // Reads through the stored context, so init must already have run.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public static boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network and a network that is present but not connected both count as
        // offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
