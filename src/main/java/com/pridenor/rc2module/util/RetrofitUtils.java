package com.pridenor.rc2module.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.LoginResponse;
import com.pridenor.rc2module.tasks.GenericTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Static helpers for reading Retrofit responses, paging, cache refresh timing and the auth values
 * kept in RC2Module's SharedPreferences.
 */
public class RetrofitUtils {

    /**
     * Maps a request key to the time in milliseconds of its last refresh. It is created lazily in
     * shouldRefresh and is not synchronized.
     */
    private static HashMap<String, Long> refreshMap;
    /**
     * 1000 * 60 * 10 = 600,000 ms, which is 10 minutes between refreshes of the same key.
     */
    private static final Integer RESET_TIME = 1000 * 60 * 10;

    private static Gson gson;

    /**
     * Returns the body as one string, or "" when the response or its body is null. On a read error
     * the stack trace is printed and the text read so far is returned.
     */
    public static String parseBody(Response response) {

        if (response != null && response.getBody() != null) {
            StringBuilder responseString = new StringBuilder();
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(response.getBody()
                        .in()));

                String line = null;

                try {
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so a multi-line body comes back joined
                        // with no separator.
                        responseString.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return responseString.toString();
        }

        return "";
    }

    /**
     * Returns the next page number to load, or -1 when there is none. With API v1 and a page size
     * of 20, page 3 of 55 results gives 60 >= 55, so -1; so does page 3 of 60 results. With 61
     * results, 4 is returned.
     */
    public static int shouldLoadNextPage(String responseBody) {

        try {
            JSONObject json = new JSONObject(responseBody).optJSONObject("pagination");

            if (json != null) {
                int page = json.getInt("page");
                Log.d("API_REQUEST", "^====== Page: " + page + " finished ======^");

                if (RetrofitUtils.getApiVersionNumber() == 1) {
                    int totalResults = json.getInt("total_results");

                    if (GenericTask.DEFAULT_PAGE_SIZE * page >= totalResults) {
                        return -1;
                    } else {
                        return page + 1;
                    }

                } else if (RetrofitUtils.getApiVersionNumber() == 2) {

                    if (json.has("next_page")) {

                        // A JSON null "next_page" is present as JSONObject.NULL rather than Java
                        // null, so has() alone cannot signal the last page.
                        if (json.get("next_page") != JSONObject.NULL) {
                            return page + 1;
                        } else {
                            return -1;
                        }

                    } else {
                        return -1;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * This method returns true if the cache needs a refresh or not
     *
     * @param key
     * @param extra
     * @return True/False based on conditions
     */
    public static Boolean shouldRefresh(String key, List<Object> extra) {

        if (refreshMap == null) {
            refreshMap = new HashMap<>();
        }

        if (extra != null) {
            // Extra values are appended so that each argument set gets its own timer. For example,
            // "events" with [3, "a"] becomes "events-3-a".
            key = key + "-" + TextUtils.join("-", extra);
        }

        Boolean result = true;

        if (refreshMap.containsKey(key)) {
            // An entry seen before is true only once more than 10 minutes have passed since its
            // stored time.
            result = refreshMap.get(key) + RESET_TIME < System.currentTimeMillis() ? true : false;
        }

        // The time is stored only while connected, so an offline check keeps answering true and
        // the next connected call still refreshes.
        if (result && RC2Module.isConnectedToInternet()) {
            refreshMap.put(key, System.currentTimeMillis());
        }

        return result;
    }

    /**
     * Clear out the refresh map
     */
    public static void clearRefresh() {

        if (refreshMap != null) {
            refreshMap.clear();
        }
    }

    /**
     * This method returns a shared global instance of the GSON parser.
     * This is used mostly for storing objects in SharedPreferences and thus is excluding ALL unused fieldsWithoutExposeAnnotation<br>
     * IMPORTANT: Expose annotations need to be added to all fields you wish to retain
     *
     * @return Global GSON Instance
     */
    public static Gson getGson() {

        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            gson = builder.create();
        }

        return gson;
    }

    /**
     * This method returns our access token key
     *
     * @return stored string or empty string
     */
    public static String getAccessToken() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        return preferences.getString("access_token", "");
    }

    /**
     * This method returns our client key
     *
     * @return stored string or empty string
     */
    public static String getClient() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        return preferences.getString("client", "");
    }

    /**
     * This method returns our refresh key
     *
     * @return stored string or empty string
     */
    public static String getRefreshToken() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        return preferences.getString("refresh_token", "");
    }

    /**
     * This method returns whether or not they are logged in
     *
     * @return true / false based on client and access token
     */
    public static Boolean isUserLoggedIn() {
        // This and isUserTokenExpired never both return true. Both return false when no client is
        // stored.
        return !TextUtils.isEmpty(RetrofitUtils.getAccessToken()) && !TextUtils.isEmpty(RetrofitUtils.getClient());
    }

    /**
     * This method returns whether or not client is saved but access is not
     *
     * @return true / false
     */
    public static Boolean isUserTokenExpired() {
        return TextUtils.isEmpty(RetrofitUtils.getAccessToken()) && !TextUtils.isEmpty(RetrofitUtils.getClient());
    }

    /**
     * This method returns the stored RecPass auth token
     *
     * @return stored string or empty string
     */
    public static String getRecpassAuthToken() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        return preferences.getString("recpass_auth_token", "");
    }

    /**
     * This method returns whether or not the user is logged into RecPass
     *
     * @return true / false
     */
    public static Boolean isUserLoggedInRecpass() {
        return !TextUtils.isEmpty(RetrofitUtils.getRecpassAuthToken());
    }

    /**
     * This method is used to store our token auth data
     *
     * @param loginResponse Response from API call
     */
    public static void tokenRefreshed(LoginResponse loginResponse) {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Only the two tokens are written and the client is left as it is. apply() writes to disk
        // asynchronously.
        editor.putString("access_token", loginResponse.getAccessToken());
        editor.putString("refresh_token", loginResponse.getRefreshToken());
        editor.apply();
    }

    /**
     * This method removes our currently saved access token which leaves all other tokens in place
     */
    public static void userTokenExpired() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("access_token");
        // commit() writes synchronously, so the removal is on disk when this returns.
        editor.commit();
    }

    /**
     * This method removes the saved client along with the access, refresh and RecPass tokens
     */
    public static void userLoggedOut() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("client");
        editor.remove("access_token");
        editor.remove("refresh_token");
        editor.remove("recpass_auth_token");
        editor.commit();
    }

    /**
     * This method is used to store the time of last login
     */
    public static void storeLastLogin() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_login", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * This method is used to determine if the users session is currently valid
     */
    public static boolean hasValidSessionToken() {
        SharedPreferences preferences = RC2Module.getSharedPreferences();
        long lastLogin = preferences.getLong("last_login", 0);
        boolean result = false;

        if (lastLogin != 0) {
            // A session lasts 8 hours, which is 28,800,000 ms after storeLastLogin. 0 means no
            // login time is stored.
            result = (lastLogin + (1000 * 60 * 60 * 8)) > System.currentTimeMillis() ? true : false;
        }

        // An expired or missing entry is removed, so this check also clears the stored login time.
        if (!result) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("last_login");
            editor.apply();
        }

        return result;
    }

    /**
     * This method is used to determine the api version
     *
     * @return -1 or 1 or 2 based on API version
     */
    public static int getApiVersionNumber() {

        // "v2" is tested first, so a version string containing both reports 2.
        if (RC2Module.RC2_API_VERSION.contains("v2")) {
            return 2;
        } else if (RC2Module.RC2_API_VERSION.contains("v1")) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * This method is used to determine what the status is based on success and the Retrofit Response object
     *
     * @param success Success from the Retrofit call
     * @param response Retrofit response object
     *
     * @return Status based on result
     */
    public static int getNetworkRequestStatus(boolean success, Response response) {
        // Returns 1 on success. Without a response, or with status 0, it returns -1. Otherwise the
        // HTTP status is mapped as below.
        int result = -1;

        if (success) {
            result = 1;
        } else {

            if (response != null && response.getStatus() != 0) {
                result = getNetworkRequestStatus(response.getStatus());
            } else {
                result = -1;
            }
        }

        return result;
    }

    /**
     * This method is used to determine what the status is based on success and a response status
     *
     * @param status Status from the Retrofit call
     *
     * @return Status based on result
     */
    public static int getNetworkRequestStatus(int status) {
        // 401, 404 and 409 pass through unchanged, 200 maps to 1, and every other status gives 0.
        int result = 0;

        if (status == 401) {
            result = 401;
        } else if (status == 404) {
            result = 404;
        } else if (status == 409) {
            result = 409;
        } else if (status == 200) {
            result = 1;
        }

        return result;
    }
}
