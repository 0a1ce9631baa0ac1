/*
 * Builds and holds the Retrofit clients for the main API and for Recpass, shared through one
 * lazily created instance. createAdapter gives each RestAdapter a Gson converter, a header
 * interceptor and its own OkHttp client, which stamps a User-Agent on every request. resetInstance
 * reruns createAdapter so a new base URL takes effect. The two static login factories build a
 * fresh client against an OAuth URL on every call.
 */
package com.pridenor.rc2module.network;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.activities.BaseLoginActivity;
import com.pridenor.rc2module.util.DomainLoginUtils;
import com.pridenor.rc2module.util.RetrofitUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class RestApiAdapter {
    protected RC2RestClient mRC2RestClient = null;
    protected RestAdapter mRC2Adapter = null;
    protected RecpassRestClient mRecpassRestClient = null;
    protected RestAdapter mRecpassAdapter = null;

    /**
     * Created by the first getInstance call. resetInstance rebuilds its adapters in place, so the
     * singleton reference stays valid, but clients fetched from it earlier keep the old settings.
     */
    private static RestApiAdapter sInstance;

    public static RestApiAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new RestApiAdapter();
            sInstance.createAdapter();
        }

        return sInstance;
    }

    /**
     * Does nothing before the first getInstance, since getInstance builds the adapters itself.
     */
    public static void resetInstance() {
        if (sInstance != null) {
            sInstance.createAdapter();
        }
    }

    protected void createAdapter() {
        GsonBuilder builder = new GsonBuilder();
        // This Gson reads and writes only fields marked @Expose, and it writes nulls as JSON null
        // instead of dropping them.
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.serializeNulls();
        Gson gson = builder.create();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.networkInterceptors().add(new UserAgentInterceptor());

        // FULL logs the headers and bodies of each call; without RC2Module.DEBUG nothing is
        // logged.
        RestAdapter.LogLevel logLevel =
                RC2Module.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;
        // The endpoint is read from DomainLoginUtils when the adapter is built. A later change of
        // domain reaches requests only after resetInstance rebuilds it.
        mRC2Adapter = new RestAdapter.Builder()
                .setEndpoint(DomainLoginUtils.getBaseUrl())
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(new SessionRequestInterceptor())
                .setLogLevel(logLevel)
                .setClient(new OkClient(getClient()))
                .build();

        mRC2RestClient = mRC2Adapter.create(RC2RestClient.class);

        mRecpassAdapter = new RestAdapter.Builder()
                .setEndpoint(RC2Module.RP_BASE_URL)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(new RecpassSessionRequestInterceptor())
                .setLogLevel(logLevel)
                .setClient(new OkClient(getClient()))
                .build();

        mRecpassRestClient = mRecpassAdapter.create(RecpassRestClient.class);
    }

    private static OkHttpClient getClient() {
        OkHttpClient client = new OkHttpClient();
        client.networkInterceptors().add(new UserAgentInterceptor());
        return client;
    }

    public static class UserAgentInterceptor implements Interceptor {
        /**
         * As a network interceptor it runs after OkHttp has set its own default User-Agent, which
         * is why that header is removed first. With name Demo, version 2.1, maker M, model X and
         * SDK 23, it sends Demo/2.1 (M; X; SDK 23).
         */
        @Override public Response intercept(Chain chain) throws IOException {
            String appName = RC2Module.appName;
            String appVersion = BaseLoginActivity.getVersionString();
            String manufacturer = Build.MANUFACTURER;
            String deviceModel = Build.MODEL;
            int sdkVersion = Build.VERSION.SDK_INT;
            Request request = chain.request();

            request = request.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", String.format("%s/%s (%s; %s; SDK %s)",
                            appName, appVersion, manufacturer, deviceModel, sdkVersion))
                    .build();

            return chain.proceed(request);
        }
    }

    public static class SessionRequestInterceptor implements RequestInterceptor {
        @Override
        public void intercept(RequestFacade requestFacade) {
            if (RetrofitUtils.isUserLoggedIn()) {
                requestFacade.addHeader("Pragma", "Client " + RetrofitUtils.getClient());
                requestFacade.addHeader("Authorization",
                        "Bearer " + RetrofitUtils.getAccessToken());
            }

            if (RetrofitUtils.isUserTokenExpired()) {
                requestFacade.addHeader("Pragma", "Client " + RetrofitUtils.getClient());
            }
        }
    }

    public static class RecpassSessionRequestInterceptor implements RequestInterceptor {
        @Override
        public void intercept(RequestFacade requestFacade) {
            if (RetrofitUtils.isUserLoggedInRecpass()) {
                requestFacade.addHeader("Authorization",
                        "Bearer " + RetrofitUtils.getRecpassAuthToken());
            }
        }
    }

    public RC2RestClient getRC2RestClient() {
        return mRC2RestClient;
    }

    /**
     * Each call builds a new adapter and OkHttp client using RetrofitUtils' Gson. No log level is
     * set, so Retrofit's default of no logging applies.
     */
    public static RC2RestClient getLoginRestClient() {
        // Separate adapter pointed at the OAuth endpoint for logins and token refreshes
        RestAdapter loginRestAdapter = new RestAdapter.Builder()
                .setEndpoint(RC2Module.RC2_OAUTH_URL)
                .setConverter(new GsonConverter(RetrofitUtils.getGson()))
                .setRequestInterceptor(new SessionRequestInterceptor())
                .setClient(new OkClient(getClient()))
                .build();

        return loginRestAdapter.create(RC2RestClient.class);
    }

    public static RecpassRestClient getRecpassLoginRestClient() {
        String baseUrl = RC2Module.RP_OAUTH_URL;
        try {
            // Keeps only the protocol, "://" and the authority (host and any port), dropping the
            // token path. The RecpassRestClient paths then resolve from the server root; a
            // malformed URL leaves the full string as the endpoint.
            URL url = new URL(RC2Module.RP_OAUTH_URL);
            baseUrl = url.getProtocol() + "://" + url.getAuthority();
        } catch (MalformedURLException e) {
            // keep the full OAuth URL as the endpoint
        }

        RestAdapter loginRestAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setConverter(new GsonConverter(RetrofitUtils.getGson()))
                .setRequestInterceptor(new RecpassSessionRequestInterceptor())
                .setClient(new OkClient(getClient()))
                .build();

        return loginRestAdapter.create(RecpassRestClient.class);
    }
}
