package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

/**
 * POST body
 */
public class ViewRequestModel extends DefaultModel {
    // TODO Should be single 'argument' (depot#rev or alias?)
    // e.g. "//depot/Samples/Games/dQuake3Heretic/WADs/ORIGINAL.WAD"
    private String depotFile;

    /**
     * ValidateParams reads this body without checks, so depotFile may be null or empty.
     */
    @OpenApiExample("//depot/main/assets/images/tomatoes.jpeg#1")
    public String getDepotFile() {
        return depotFile;
    }
}
