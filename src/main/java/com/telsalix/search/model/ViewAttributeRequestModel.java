package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

/**
 * POST body for single-attribute view requests.
 */
public class ViewAttributeRequestModel extends DefaultModel {
    // TODO Should be single 'argument' (depot#rev or alias?)
    // e.g. "//depot/Samples/Games/dQuake3Heretic/WADs/ORIGINAL.WAD"
    private String depotFile;
    /**
     * ValidateParams rejects an empty value and any name outside
     * UpdateAttributesRequestModel.ATTR_NAMES.
     */
    private String attribute;

    @OpenApiExample("//depot/main/assets/vector/star-wars-vader-tie-fighter.fbx#1")
    public String getDepotFile() {
        return depotFile;
    }

    @OpenApiExample("dam_ribbon_json")
    public String getAttribute() {
        return attribute;
    }
}
