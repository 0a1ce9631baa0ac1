package com.pridenor.rc2module.tasks.login;

import android.os.AsyncTask;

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

/**
 * Requests a client-credentials token from the global OAuth URL, the bearer GetDomainsTask needs
 * for the domain lookup. ClientTokenCallback is posted on every outcome, with a null token on
 * failure.
 */
public class GetClientTokenTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {
        String accessToken = null;
        try {
            RequestBody formRequestBody = new FormEncodingBuilder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", DomainLoginUtils.getClientId())
                    .add("client_secret", DomainLoginUtils.getClientSecret())
                    .build();

            Request request = new Request.Builder()
                    .url(RC2Module.RC2_OAUTH_URL)
                    .post(formRequestBody)
                    .build();

            Response response = new OkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                LoginResponse loginResponse =
                        RetrofitUtils.getGson().fromJson(response.body().string(), LoginResponse.class);
                if (loginResponse != null) {
                    accessToken = loginResponse.getAccessToken();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Missing credentials or URL, a network error or an unreadable body (Gson throws
            // JsonSyntaxException, a RuntimeException) all give null.
            e.printStackTrace();
        }
        return accessToken;
    }

    @Override
    protected void onPostExecute(String accessToken) {
        super.onPostExecute(accessToken);
        EventBus.getDefault().post(new ClientTokenCallback(accessToken));
    }

    public static class ClientTokenCallback {

        private final String accessToken;

        public ClientTokenCallback(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }
}
