/*
 * Fetches the login domains for one email address on a background thread and announces the result
 * on the default EventBus. doInBackground sends an authorised GET, reads the "domains" JSON array
 * into Domain objects and returns the list, or null on any failure. onPostExecute then wraps that
 * value in a GetDomainsCallback event for subscribers.
 */
package com.pridenor.rc2module.tasks.login;

import android.os.AsyncTask;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.login.Domain;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDomainsTask extends AsyncTask<Void, Void, List<Domain>> {

    private final String accessToken;
    private final String email;

    /**
     * Both values are used as given: the token goes into the bearer header and the email becomes
     * the last path segment.
     */
    public GetDomainsTask(String accessToken, String email) {
        this.accessToken = accessToken;
        this.email = email;
    }

    @Override
    protected List<Domain> doInBackground(Void... params) {
        // Build the auth header
        String auth = String.format("Bearer %s", accessToken);

        String endpoint = "domains";
        // Build the endpoint
        String url = String.format("%s%s%s/%s", RC2Module.RC2_BASE_URL, RC2Module.RC2_API_VERSION, endpoint, email);

        // Create request
        Request request = new Request.Builder()
                .addHeader("Authorization", auth)
                .url(url)
                .get()
                .build();

        // Create the http client and make its request
        OkHttpClient httpClient = new OkHttpClient();
        // Stays null when execute throws, which skips both branches below and returns null.
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null, not an empty list, marks failure, so subscribers can tell a failed request (null)
        // from an account with no domains (an empty "domains" array gives an empty list).
        List<Domain> domainList = null;
        if (response != null && response.isSuccessful()) {
            // We made it!
            try {
                String responseString = response.body().string();
                JSONObject responseJson = new JSONObject(responseString);
                JSONArray domainsJsonArray = responseJson.getJSONArray("domains");
                domainList = new ArrayList<>();
                for (int i = 0; i < domainsJsonArray.length(); i++) {
                    Domain domain = new Domain(domainsJsonArray.getJSONObject(i));
                    domainList.add(domain);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Reset so that a list partly filled before a bad array element is not returned as
                // if it were complete.
                domainList = null;
            }
        } else if (response != null) {
            // On a non-success status the body is never read, so it is closed here to release the
            // connection.
            try {
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return domainList;
    }

    @Override
    protected void onPostExecute(List<Domain> domains) {
        super.onPostExecute(domains);
        // onPostExecute runs on the main thread, so the event is posted from there; the list may
        // be null.
        EventBus.getDefault().post(
                new GetDomainsCallback(domains)
        );
    }

    /**
     * A non-static inner class, so each event keeps a reference to the task that produced it.
     */
    public class GetDomainsCallback {

        private final List<Domain> domainList;

        public GetDomainsCallback(List<Domain> domains) {
            this.domainList = domains;
        }

        public List<Domain> getDomainList() {
            return domainList;
        }

    }
}
