/*
 * Performs an OAuth2 password-grant login off the main thread. It builds a form with the client
 * credentials for the chosen environment plus the user's username and password, posts it with
 * OkHttp, and parses the JSON reply into a LoginResponse. The status and parsed reply travel from
 * doInBackground to onPostExecute in a CannedResponse. onPostExecute then posts a LoginComplete on
 * the EventBus, so callers must subscribe there.
 */
package com.pridenor.rc2module.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.LoginResponse;
import com.pridenor.rc2module.util.DomainLoginUtils;
import com.pridenor.rc2module.util.RetrofitUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class LoginTask extends AsyncTask<Void, Void, LoginTask.CannedResponse> {

    private final String baseUrl;
    private final String clientName;
    private final String username;
    private final String password;
    private final boolean isProduction;

    public LoginTask(String username, String password, boolean isProduction) {
        this(null, null, username, password, isProduction);
    }

    public LoginTask(String baseUrl, String clientName, String username, String password, boolean isProduction) {
        this.baseUrl = baseUrl;
        this.clientName = clientName;
        this.username = username;
        this.password = password;
        this.isProduction = isProduction;
    }

    @Override
    protected CannedResponse doInBackground(Void... params) {

        String clientId;
        String clientSecret;

        // isProduction picks the client pair and is also echoed back in LoginComplete.
        if (isProduction) {
            clientId = RC2Module.RC2_CLIENT_ID_PROD;
            clientSecret = RC2Module.RC2_CLIENT_SECRET_PROD;
        } else {
            clientId = RC2Module.RC2_CLIENT_ID_STAGING;
            clientSecret = RC2Module.RC2_CLIENT_SECRET_STAGING;
        }

        RequestBody formRequestBody = new FormEncodingBuilder()
                .add("grant_type", "password")
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("username", username)
                .add("password", password)
                .build();

        Request.Builder requestBuilder = new Request.Builder();

        if (DomainLoginUtils.hasDomain()) {
            requestBuilder.addHeader("Pragma", "Client " + DomainLoginUtils.getDomain().getDomainName());
        } else if (!TextUtils.isEmpty(clientName)) {
            requestBuilder.addHeader("Pragma", "Client " + clientName);
        }

        // A null or empty baseUrl falls back to DomainLoginUtils.getBaseLoginUrl(); otherwise
        // "/oauth2/token" is appended to baseUrl.
        Request request = requestBuilder
                .url(TextUtils.isEmpty(baseUrl) ? DomainLoginUtils.getBaseLoginUrl() : baseUrl + "/oauth2/token")
                .post(formRequestBody)
                .build();

        OkHttpClient httpClient = new OkHttpClient();

        Response response = null;
        int responseCode = -1;
        LoginResponse loginResponse = null;
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException | RuntimeException exception) {
            exception.printStackTrace();
            // A thrown call gives status 0, while a completed call has its HTTP code mapped by
            // RetrofitUtils below.
            responseCode = 0;
        }

        if (response != null) {
            responseCode = RetrofitUtils.getNetworkRequestStatus(response.code());
            // A body that is not valid JSON leaves loginResponse null but keeps the HTTP-derived
            // status, so receivers must check both.
            try {
                String responseString = response.body().string();
                loginResponse = RetrofitUtils.getGson().fromJson(responseString, LoginResponse.class);
            } catch (IOException | JsonSyntaxException exception) {
                exception.printStackTrace();
            }
        }

        return new LoginTask.CannedResponse(responseCode, loginResponse);

    }

    @Override
    protected void onPostExecute(CannedResponse cannedResponse) {
        EventBus.getDefault().post(new LoginComplete(cannedResponse.responseCode, cannedResponse.loginResponse, isProduction));
    }

    /**
     * Carries the mapped status and parsed reply from the background thread to onPostExecute.
     */
    public static class CannedResponse {
        final int responseCode;
        final LoginResponse loginResponse;

        public CannedResponse(int responseCode, LoginResponse loginResponse) {
            this.responseCode = responseCode;
            this.loginResponse = loginResponse;
        }
    }

    /**
     * getResponse may be null after a network failure or an unparseable body.
     */
    public class LoginComplete extends Callback {

        private final LoginResponse mResponse;
        private final boolean isProduction;

        public LoginComplete(int status, LoginResponse response, boolean isProduction) {
            setStatus(status);
            mResponse = response;
            this.isProduction = isProduction;
        }

        public LoginResponse getResponse() {
            return mResponse;
        }

        public boolean isProduction() {
            return isProduction;
        }
    }
}
