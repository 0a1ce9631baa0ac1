/*
 * Fetches client configuration options and copies the recognised ones into the module's shared
 * preferences, then posts the request status. No handler is set, so nothing is written to the
 * database; returnStatus parses the body itself. Flag options are stored as booleans, true only
 * for the value "1".
 */
package com.pridenor.rc2module.tasks;

import android.content.SharedPreferences;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.ClientConfiguration;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetClientConfigurationsTask extends GenericTask {


    public class ClientConfigurationsComplete extends Callback {
        public ClientConfigurationsComplete(int status) {
            this.setStatus(status);
        }
    }

    @Override
    public Response performNetworkCall(int page) {
        // No cache check and no paging: every run calls the endpoint.
        return rc2RestClient.getClientConfigurations();
    }

    @Override
    protected void returnStatus(Response response) {

        // Reached only with return type NONE; the constructor keeps the default DATABASE, so
        // callers set it with setReturnType. Parsing happens only when the status is 1.
        if (getNetworkRequestStatus(response) == 1) {
            try {
                String body = RetrofitUtils.parseBody(response);

                JSONArray configurationsJson = new JSONObject(body).getJSONArray("client_configurations");

                ClientConfiguration configuration;

                String option;
                // One editor serves all options and is applied once after the loop, so a
                // JSONException part way through leaves every option unsaved.
                SharedPreferences.Editor editor = RC2Module.getSharedPreferences().edit();
                for (int i = 0; i < configurationsJson.length(); i++) {
                    configuration = new ClientConfiguration(configurationsJson.getJSONObject(i));
                    option = configuration.getOption();
                    // Unrecognised options are ignored; for the flags, e.g. "0" or "true" both
                    // store false.
                    switch (option) {
                        case "hello_theme_file":
                            editor.putString("hello_theme_file", configuration.getValue());
                            break;
                        case "signin_theme_file":
                            editor.putString("signin_theme_file", configuration.getValue());
                            break;
                        case "collect_forms_show_completed":
                            editor.putBoolean("collect_forms_show_completed", configuration.getValue().equals("1"));
                            break;
                        case "frankenstein_app_recpass_scanning":
                            editor.putBoolean("frankenstein_app_recpass_scanning", configuration.getValue().equals("1"));
                            break;
                        case "cloud_service_integration":
                            editor.putBoolean("cloud_service_integration", configuration.getValue().equals("1"));
                            break;
                        case "cloud_service_configuration":
                            // This option is stored under a different key, pref_cloud_services.
                            editor.putString("pref_cloud_services", configuration.getValue());
                            break;
                        case "resume_parsing":
                            editor.putBoolean("resume_parsing", configuration.getValue().equals("1"));
                            break;
                        case "tokbox_api_key":
                            editor.putString("tokbox_api_key", configuration.getValue());
                        default:
                            break;
                    }
                }
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Posted whether or not parsing succeeded.
        EventBus.getDefault().post(new ClientConfigurationsComplete(getNetworkRequestStatus(response)));
    }
}
