package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

/**
 * POST body for ZBrush OBJ export.
 */
public class ZBrushExportRequestModel extends DefaultModel {
    // Depot filespec, e.g. "//depot/main/assets/sculpt.ztl#1".
    private String depotFile;

    // Source attribute name, e.g. "zbrush_obj_export".
    private String sourceAttribute;

    /**
     * ValidateParams rejects the body when either field is empty. sourceAttribute is not checked
     * against a fixed list there.
     */
    @OpenApiExample("//depot/main/assets/sculpt.ztl#1")
    public String getDepotFile() {
        return depotFile;
    }

    @OpenApiExample("zbrush_obj_export")
    public String getSourceAttribute() {
        return sourceAttribute;
    }
}
