/*
 * Names the completers that the DSL offers and holds one instance of each, which every caller
 * shares for the life of the process.
 */
package com.telsalix.search.dsl.autofill;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSRequestException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AutoCompleteTerms {
    EXT("ext", new AutoCompleteExt()),
    USER("user",new AutoCompleteUser()),
    DETECTED("detected", new AutoCompleteDetected()),
    TAG("tag", new AutoCompleteTag()),
    DEPOT_PATH("depotPath", new AutoCompleteDepotPath());


    private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteTerms.class);

    private final String id;
    private final AutoCompleter autoFill;

    AutoCompleteTerms(String id, AutoCompleter autoFill) {
        this.id = id;
        this.autoFill = autoFill;
    }

    public String getId() {
        return id;
    }

    public AutoCompleter getCompleter() {
        return autoFill;
    }

    /**
     * The id is matched ignoring case, and an unknown or null name throws HSRequestException.
     */
    public static AutoCompleteTerms parse(String type) throws HSRequestException {
        for (AutoCompleteTerms v : values())
            if(v.id.equalsIgnoreCase(type))
                return v;
        throw new HSRequestException("Unknown AutoFill DSL term: "+type);
    }

    /**
     * Each call populates all tenants and goes live before the next call starts, so the completers
     * switch to new data one at a time. EXT is left out because DEPOT_PATH feeds it and makes it
     * go live.
     */
    public static void populateAll(Tenant... tenants) throws HSException, HSIndexException, IOException {
        USER.getCompleter().populate(tenants);
        DETECTED.getCompleter().populate(tenants);
        TAG.getCompleter().populate(tenants);
        DEPOT_PATH.getCompleter().populate(tenants);
    }
}
