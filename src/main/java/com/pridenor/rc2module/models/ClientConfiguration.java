/*
 * Builds an option and value pair from one JSON object using the "id", "option" and nullable
 * "value" keys. The id is stored but nothing reads it back.
 */
package com.pridenor.rc2module.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfiguration {

    private int clientConfigurationId;
    private String option;
    private String value;

    public ClientConfiguration(JSONObject o) throws JSONException {
        Integer clientConfigurationId = o.getInt("id");
        String option = o.getString("option");
        String value = null;
        // A JSON null leaves value as null, so getString is called only on real values.
        if (o.isNull("value") == false) {
            value = o.getString("value");
        }

        this.clientConfigurationId = clientConfigurationId;
        this.option = option;
        this.value = value;
    }

    public String getOption() {
        return this.option;
    }

    public String getValue() {
        return this.value;
    }
}
