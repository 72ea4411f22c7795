/*
 * Holds one plugin entry from a JSON array, filled by Gson.
 */
package com.telsalix.search.elastic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ElasticPluginModel {

    private String name;
    private String component;
    private String version;
    private String description;

    /**
     * Callers cannot construct instances; instances come from getPlugins, where Gson fills the
     * private fields by reflection.
     */
    private ElasticPluginModel() {

    }

    /**
     * Parse input json to plugins list.
     *
     * @param jsonArray JSON array
     * @return List
     */
    public static List<ElasticPluginModel> getPlugins(String jsonArray) {

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List type at runtime, so Gson builds
        // ElasticPluginModel elements; keys missing from the JSON leave fields null, and null
        // input yields null.
        Type listType = new TypeToken<List<ElasticPluginModel>>() {
        }.getType();
        return gson.fromJson(jsonArray, listType);
    }

    public String getName() {
        return name;
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
