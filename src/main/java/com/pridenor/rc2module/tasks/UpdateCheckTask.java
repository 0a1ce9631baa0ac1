package com.pridenor.rc2module.tasks;

import android.os.AsyncTask;

import com.pridenor.rc2module.RC2Module;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app version information from the portal, an object keyed by package name with
 * "is_play", "url", "mandatory_version", "latest_version" and "name", and always posts an
 * UpdateCheck, carrying null when nothing could be read, because the login goes on from there.
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(Void... params) {
        String url = RC2Module.RC2_BASE_URL + "/app_versions";

        JSONObject updateJson = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            Response response = new OkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                updateJson = new JSONObject(response.body().string());
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // A missing base URL, a network error or a body that is not a JSON object all end in
            // null, which lets the login continue.
            e.printStackTrace();
        }
        return updateJson;
    }

    @Override
    protected void onPostExecute(JSONObject updateJson) {
        super.onPostExecute(updateJson);
        EventBus.getDefault().post(new UpdateCheck(updateJson));
    }

    public static class UpdateCheck {

        private final JSONObject updateJson;

        public UpdateCheck(JSONObject updateJson) {
            this.updateJson = updateJson;
        }

        public JSONObject getUpdateJson() {
            return updateJson;
        }
    }
}
