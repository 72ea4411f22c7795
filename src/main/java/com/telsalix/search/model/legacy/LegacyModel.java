package com.telsalix.search.model.legacy;

import com.google.gson.Gson;

/**
 * Base of the pre-2021 search responses.
 */
public abstract class LegacyModel {

    public String toJson() {
        // A new plain Gson, without DefaultModel's date adapter, so dates use Gson's default
        // format.
        return new Gson().toJson(this);
    }
}
