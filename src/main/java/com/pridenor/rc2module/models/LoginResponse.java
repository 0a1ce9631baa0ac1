package com.pridenor.rc2module.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * OAuth2 token answer. Every field is @Expose because LoginTask parses it with the Expose-only
 * Gson of RetrofitUtils. The client is the name later requests send as "Pragma: Client".
 */
public class LoginResponse {

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;

    @Expose
    @SerializedName("client")
    private String client;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getClient() {
        return client;
    }
}
