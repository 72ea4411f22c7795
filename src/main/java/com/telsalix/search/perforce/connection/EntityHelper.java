package com.telsalix.search.perforce.connection;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;

/**
 * Writes an entity document to its depot file ({@code EntityModel.push}, which nothing calls yet).
 * Submitting files is not part of the Perforce API this build uses, so a push is refused.
 */
public class EntityHelper {

    private final String depotPath;

    public EntityHelper(Tenant tenant, CloseableConnection p4, String depotPath) {
        this.depotPath = depotPath;
    }

    /**
     * @throws HSException always: pushing entities is not supported
     */
    public void push(String json, boolean submit) throws HSException {
        // Refused whatever json and submit are; the message names the depot path.
        throw new HSRequestException("hs.badRequest^Entity push not supported: " + depotPath);
    }
}
