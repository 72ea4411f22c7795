package com.telsalix.search.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

/**
 * Base of the JSON models. {@link #toJson()} serialises the fields with Gson (transient fields excluded);
 * dates are written as epoch milliseconds, as the Elasticsearch client writes them.
 */
public abstract class DefaultModel {

    /**
     * One shared instance. Date and its subclasses become a JSON number, e.g. a date 1000 ms after
     * the epoch is written as 1000.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Date.class, (JsonSerializer<Date>) (date, type, ctx) -> new JsonPrimitive(date.getTime()))
            .create();

    public String toJson() {
        // Serialises the runtime class, so subclass fields are included; null fields are left out.
        return GSON.toJson(this);
    }

    /** The JSON form, which the legacy search models parse from a hit's source. */
    @Override
    public String toString() {
        return toJson();
    }
}
