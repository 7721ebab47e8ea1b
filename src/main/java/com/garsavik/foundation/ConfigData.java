/*
 * Parses config text into its "ad" and "fea" objects; malformed JSON or a missing or non-object
 * key makes getJSONObject throw, and create then returns null instead of a partial result.
 */
package com.garsavik.foundation;

import org.json.JSONObject;

public class ConfigData {
    public JSONObject mAdObject;
    public JSONObject mFeaObject;

    public static ConfigData create(String jsonString) {
        ConfigData configData = new ConfigData();

        try {
            JSONObject loaded = new JSONObject(jsonString);
            configData.mAdObject = loaded.getJSONObject("ad");
            configData.mFeaObject = loaded.getJSONObject("fea");
            if (configData.mFeaObject == null || configData.mAdObject == null) {
                configData = null;
            }
        }
        catch (Exception e){
            configData = null;
            e.printStackTrace();
        }
        return configData;
    }
}
