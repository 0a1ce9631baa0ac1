/*
 * Chooses which server and which OAuth client credentials the module uses. A chosen Domain is kept
 * as JSON in shared preferences under "lastdomain", while a temporary admin session lives only in
 * static fields. getBaseUrl prefers the temp session, then the stored domain, then the module
 * default. Client id and secret follow the temp session's production flag while a session exists,
 * and otherwise follow RC2Module.IS_PRODUCTION.
 */
package com.pridenor.rc2module.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.login.Domain;
import com.pridenor.rc2module.network.RestApiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainLoginUtils {

    /**
     * In-memory only, so a temp session ends with the process; a non-empty adminBaseUrl is the
     * sole marker that one is active.
     */
    private static String adminBaseUrl;
    private static String adminClientName;
    private static boolean isProduction;

    public static void storeDomain(Domain domain) {
        SharedPreferences.Editor editor = RC2Module.getSharedPreferences().edit();
        try {
            // If serialising fails nothing is put, but commit still runs, so any previously stored
            // domain is kept.
            editor.putString("lastdomain", domain.getJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the domain is already readable when the API adapter is
        // reset and rebuilt.
        editor.commit();

        // Reset api instance
        RestApiAdapter.resetInstance();
    }

    public static boolean hasDomain() {
        // Checks only that the key exists, not that its JSON parses.
        return RC2Module.getSharedPreferences().contains("lastdomain");
    }

    public static Domain getDomain() {
        // The empty default makes the JSONObject constructor throw, so a missing key ends in a
        // null return.
        String domainJson = RC2Module.getSharedPreferences().getString("lastdomain", "");
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(domainJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObj != null) {
            return new Domain(jsonObj);
        }
        return null;
    }

    public static String getBaseLoginUrl() {
        // With a stored domain the token URL is its API URL plus "/oauth2/token"; otherwise it is
        // the module's fixed OAuth URL.
        return hasDomain() ? getDomain().getApiUrl() + "/oauth2/token" : RC2Module.RC2_OAUTH_URL;
    }

    public static String getBaseUrl() {
        String baseUrl;
        if (hasTempSession()) {
            baseUrl = getAdminBaseUrl();
        } else if (hasDomain()) {
            baseUrl = getDomain().getApiUrl();
        } else {
            baseUrl = RC2Module.RC2_BASE_URL;
        }
        // The API version is appended to whichever base was chosen.
        return baseUrl + RC2Module.RC2_API_VERSION;
    }

    public static void clearDomain() {
        // Remove the domain fromShared preferences
        RC2Module.getSharedPreferences().edit().remove("lastdomain").commit();
    }

    public static void createTempSession(String adminUrl, String adminClient, boolean isProductionMode) {
        // Until clearTempSession runs, getBaseUrl, getClientId and getClientSecret follow these
        // values ahead of any stored domain.
        adminBaseUrl = adminUrl;
        adminClientName = adminClient;
        isProduction = isProductionMode;
    }

    public static boolean hasTempSession() {
        return !TextUtils.isEmpty(adminBaseUrl);
    }

    public static String getAdminBaseUrl() {
        return adminBaseUrl;
    }

    public static String getAdminClientName() {
        return adminClientName;
    }

    public static boolean isProduction() {
        return isProduction;
    }

    public static void clearTempSession() {
        // Nulling adminBaseUrl alone ends the session, because hasTempSession checks only that
        // field; isProduction goes back to the module default.
        adminBaseUrl = null;
        isProduction = RC2Module.IS_PRODUCTION;
    }

    public static String getClientId() {
        // Outer test chooses whose flag applies: for example, a temp session created with
        // isProductionMode false gives the staging id even when IS_PRODUCTION is true.
        return hasTempSession() ?
                isProduction() ? RC2Module.RC2_CLIENT_ID_PROD : RC2Module.RC2_CLIENT_ID_STAGING :
                RC2Module.IS_PRODUCTION ? RC2Module.RC2_CLIENT_ID_PROD : RC2Module.RC2_CLIENT_ID_STAGING;
    }

    public static String getClientSecret() {
        return hasTempSession() ?
                isProduction() ? RC2Module.RC2_CLIENT_SECRET_PROD : RC2Module.RC2_CLIENT_SECRET_STAGING :
                RC2Module.IS_PRODUCTION ? RC2Module.RC2_CLIENT_SECRET_PROD : RC2Module.RC2_CLIENT_SECRET_STAGING;
    }

}
