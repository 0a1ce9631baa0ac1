/*
 * Base for API tasks that fetch from a REST client, pass the body to a database handler and report
 * back on the main thread. doInBackground calls performRetrofitCall, which asks the subclass's
 * performNetworkCall for page 1 and feeds the result through handleResponse. On a 401 it runs
 * performTokenRefresh and, if that succeeds, repeats the call once. onPostExecute then dispatches
 * on mReturnType to returnApi, returnDB or returnStatus, which subclasses override. Subclasses set
 * handler, forceRefresh and isPaginatedCall in their constructors, and set loadedCache when they
 * return null to serve cached data.
 */
package com.pridenor.rc2module.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.models.LoginResponse;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.network.RC2RestClient;
import com.pridenor.rc2module.network.RestApiAdapter;
import com.pridenor.rc2module.util.DomainLoginUtils;
import com.pridenor.rc2module.util.RetrofitUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class GenericTask extends AsyncTask<Object, Void, Response> {

    public static final Integer DEFAULT_PAGE_SIZE = 4000;
    private static final Integer MAX_ATTEMPTS = 5;
    private Context mContext = RC2Module.getContext();
    /**
     * Counts refresh attempts rejected with invalid_credentials; it is never reset, so the cap of
     * five spans the whole life of this task instance.
     */
    private int refreshTokenAttemptCount = 0;

    /**
     * Built when the class loads, so RC2Module must already hold a context by then; broadcast
     * locally when a token refresh fails.
     */
    public static final String LOGOUT_INTENT = RC2Module.getContext().getPackageName() + ".LOGOUT_INTENT";

    protected String query;
    protected Boolean forceRefresh;
    protected ApiDatabaseResponseHandler handler;
    protected RC2RestClient rc2RestClient;

    /**
     * When true, handleResponse follows the first page with handlePagination.
     */
    protected boolean isPaginatedCall = false;

    public enum ReturnType {
        DATABASE, API, NONE
    }

    protected ReturnType mReturnType;

    /**
     * Set by subclasses when performNetworkCall returns null because cached data is still fresh;
     * getNetworkRequestStatus takes it into account.
     */
    protected Boolean loadedCache = false;

    public GenericTask() {
        rc2RestClient = RestApiAdapter.getInstance().getRC2RestClient();
        // DATABASE is the default, so onPostExecute goes to returnDB unless a subclass or caller
        // changes it.
        mReturnType = ReturnType.DATABASE;
    }

    @Override
    protected Response doInBackground(Object... params) {

        Response response = performRetrofitCall();

        // if the token was refreshed, retry the call
        if(isTokenRefresh(response) && performTokenRefresh())
            response = performRetrofitCall();

        return response;
    }

    public void setReturnType(ReturnType returnType) {
        mReturnType = returnType;
    }

    public int getNetworkRequestStatus(Response response) {
        return RetrofitUtils.getNetworkRequestStatus(loadedCache, response);
    }

    /**
     * For each response the order is prePage, execute for the first page, any further pages, then
     * postPage once. A null response (cache hit or no network result) skips the handler entirely.
     * A page that fails (a further page's request included) ends the transaction without its writes.
     */
    public void handleResponse(final Response response) {
        if (response != null) {
            String body = RetrofitUtils.parseBody(response);
            if (handler != null) {
                handler.prePage(body);
                try {
                    handler.execute(body);
                    if (isPaginatedCall) {
                        handlePagination(body);
                    }
                } catch (RuntimeException e) {
                    handler.abortPage();
                    throw e;
                }
                handler.postPage(body);
            }
        }
    }

    public Boolean isTokenRefresh(Response response) {
        return response != null && response.getStatus() == 401;
    }

    /**
     * The base version returns null, which handleResponse treats as nothing to store; subclasses
     * override it and receive the page number, 1 for the first call.
     */
    public Response performNetworkCall(int page) {
        return null;
    }

    public Response performNetworkCall() {
        return performNetworkCall(1);
    }

    public Response performRetrofitCall() {
        Response response;
        try {
            // Runs on the background thread, so all handler writes finish before onPostExecute.
            response = performNetworkCall();
            handleResponse(response);
        } catch(RetrofitError e) {
            response = e.getResponse();
        }
        return response;
    }

    public void handlePagination(String body) {
        int nextPage;
        String nextPageBody;

        // A positive value is the next page to fetch, zero or less stops; each further page goes
        // only to execute, with no prePage or postPage of its own. E.g. page 1 answering 2 and
        // page 2 answering 0 gives two execute calls in total.
        nextPage = RetrofitUtils.shouldLoadNextPage(body);

        while (nextPage > 0) {
            nextPageBody = RetrofitUtils.parseBody(performNetworkCall(nextPage));

            handler.execute(nextPageBody);

            nextPage = RetrofitUtils.shouldLoadNextPage(nextPageBody);
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // NONE, and any value not listed, ends in returnStatus.
        switch (mReturnType) {
            case API:
                returnApi(response);
                return;
            case DATABASE:
                returnDB(response, RC2DatabaseHelper.getSharedDatabase());
                return;
            default:
                returnStatus(response);
        }
    }

    protected void returnApi(Response response) {

    }

    protected void returnDB(Response response, SQLiteDatabase db) {

    }

    protected void returnStatus(Response response) {

    }

    protected boolean performTokenRefresh() {
        boolean didRefresh = false;
        Response response;

        // Read once; an empty token skips the loop body and reaches the break, so no request is
        // made and the logout broadcast goes out.
        String refreshToken = RetrofitUtils.getRefreshToken();

        while (refreshTokenAttemptCount < MAX_ATTEMPTS) {

            if (!TextUtils.isEmpty(refreshToken)) {

                try {
                    // Waits half a second before every attempt, including the first.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {

                    // The client credentials and the stored refresh token go to the login client
                    // with grant type refresh_token; userTokenExpired is called just before the
                    // request.
                    String clientId = DomainLoginUtils.getClientId();
                    String clientSecret = DomainLoginUtils.getClientSecret();

                    RetrofitUtils.userTokenExpired();

                    response = RestApiAdapter.getLoginRestClient().refreshToken("refresh_token", clientId, clientSecret, refreshToken);

                } catch (RetrofitError e) {
                    response = e.getResponse();
                }

                int status = getNetworkRequestStatus(response);

                // A status of 1 is what this method accepts as a successful refresh: the new
                // tokens are stored and RecpassLoginTask is started.
                if (status == 1) {
                    String json = RetrofitUtils.parseBody(response);
                    LoginResponse loginResponse = new Gson().fromJson(json, LoginResponse.class);
                    RetrofitUtils.tokenRefreshed(loginResponse);

                    new RecpassLoginTask().execute();

                    didRefresh = true;
                    break;
                } else if (status == 401) {
                    String body = RetrofitUtils.parseBody(response);
                    try {
                        JSONObject json = new JSONObject(body);
                        // Only an invalid_credentials error counts an attempt and loops again; any
                        // other 401 body, unparsable JSON or other status reaches the break below.
                        if (json.optString("error").equals("invalid_credentials")) {
                            refreshTokenAttemptCount++;
                            continue;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            break;
        }

        // Every exit without a refresh broadcasts LOGOUT_INTENT to local receivers registered for
        // it.
        if (!didRefresh) {
            Intent logoutIntent = new Intent(LOGOUT_INTENT);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(logoutIntent);
        }

        return didRefresh;
    }
}
