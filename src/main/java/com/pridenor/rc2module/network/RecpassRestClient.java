/*
 * Declares the synchronous Retrofit calls to the Recpass service: a form-encoded token request and
 * user lookups keyed by a string id. Each returns the raw Response for the caller to parse.
 */
package com.pridenor.rc2module.network;

import java.util.HashMap;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface RecpassRestClient {
    /**
     * getRecpassLoginRestClient cuts its endpoint down to the server root, so this path resolves
     * from there.
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Response login(@Field("grant_type") String grantType,
                   @Field("client_id") String clientId,
                   @Field("client_secret") String clientSecret);

    @GET("/users/{recpass_id}.json")
    Response getRecpassUser(@Path("recpass_id") String recpassId);

    @GET("/users/{recpass_id}/signup-data.json")
    Response getRecpassUserSignupData(@Path("recpass_id") String recpassId);

    @POST("/users/authenticate-credentials")
    Response authenticateRecpassUser(@Body HashMap<String,String> params);
}
