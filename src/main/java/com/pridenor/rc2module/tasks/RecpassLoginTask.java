/*
 * Logs in with the client-credentials grant through the Recpass REST client on a background
 * thread. On an HTTP 200 reply it stores the access token in shared preferences under
 * "recpass_auth_token"; any other outcome stores nothing and notifies no one.
 */
package com.pridenor.rc2module.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.LoginResponse;
import com.pridenor.rc2module.network.RestApiAdapter;
import com.pridenor.rc2module.util.RetrofitUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecpassLoginTask extends AsyncTask<Object, Void, Response> {

    @Override
    protected Response doInBackground(Object... params) {
        Response response;
        try {
            response = RestApiAdapter.getRecpassLoginRestClient()
                    .login("client_credentials", RC2Module.RP_CLIENT_ID, RC2Module.RP_CLIENT_SECRET);
        } catch (RetrofitError error) {
            // An error reply is kept so its status can be checked; a failure with no response
            // gives null, which onPostExecute skips.
            response = error.getResponse();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (response != null && response.getStatus() == 200) {
            String body = RetrofitUtils.parseBody(response);
            LoginResponse loginResponse = new Gson().fromJson(body, LoginResponse.class);
            RC2Module.getSharedPreferences().edit()
                    .putString("recpass_auth_token", loginResponse.getAccessToken()).apply();
        }
    }
}
