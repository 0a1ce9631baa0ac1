/*
 * Holds one login domain read from a JSON object: its name, display name, logo and API URL.
 * getJsonString writes the same four keys back out, so a Domain can be saved as text and rebuilt
 * through the constructor. The fields are final and set once.
 */
package com.pridenor.rc2module.models.login;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Domain implements Serializable {
    private final String domainName;
    private final String displayName;

    private final String logo;
    private final String apiUrl;

    public Domain(JSONObject jObj) {
        domainName = jObj.optString("domain_name");
        displayName = jObj.optString("display_name");
        String newLogo = jObj.optString("logo");

        // For a JSON null logo, org.json's optString returns the four-letter text "null", which is
        // turned into a real Java null here. getJsonString then puts a null, and JSONObject.put
        // removes that key.
        if (newLogo != null && newLogo.equals("null")) {
            newLogo = null;
        }
        logo = newLogo;
        apiUrl = jObj.optString("api_url");
    }

    public String getJsonString() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("domain_name", domainName);
        jObj.put("display_name", displayName);
        jObj.put("logo", logo);
        jObj.put("api_url", apiUrl);
        return jObj.toString();
    }

    public String getDomainName() { return domainName; }
    public String getDisplayName() { return displayName; }
    public String getLogo() { return logo; }
    public String getApiUrl() { return apiUrl; }

    @Override
    public String toString() {
        return "Domain{" +
                "domainName='" + domainName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", logo='" + logo + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                '}';
    }
}
