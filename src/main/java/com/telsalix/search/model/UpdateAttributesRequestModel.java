/*
 * Describes an attribute update on one depot file revision: the attributes to set and the names to
 * clear. The given map and list are stored as passed. The constant sets list attribute names.
 */
package com.telsalix.search.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateAttributesRequestModel {
    public static final String TAG_ZBRUSH_OBJ_EXPORT = "zbrush_obj_export";

    /**
     * Every name here is also in CLEAR_NAMES; Set.of makes both sets unmodifiable and would fail
     * class initialisation on a duplicate entry.
     */
    public static final Set<String> ATTR_NAMES = Set.of(
            "dam_scene_stats",
            "dam_scene_refs",
            "dam_ribbon_json",
            "blur"
    );

    /**
     * Adds preview, ribbon, model and the export tag constant to the names in ATTR_NAMES.
     */
    public static final Set<String> CLEAR_NAMES = Set.of(
            "dam_scene_stats",
            "dam_scene_refs",
            "dam_ribbon_json",
            "blur",
            "preview",
            "dam_ribbon",
            "model",
            TAG_ZBRUSH_OBJ_EXPORT
    );

    private final String depotFile;
    private final int rev;
    private final Map<String, String> attribute;
    private final List<String> clearAttrs;

    public UpdateAttributesRequestModel(String depotFile, int rev, Map<String, String> attribute, List<String> clearAttrs) {
        this.depotFile = depotFile;
        this.rev = rev;
        this.attribute = attribute;
        this.clearAttrs = clearAttrs;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public Map<String, String> getAttribute() {
        return attribute;
    }

    public List<String> getClearAttrs() {
        return clearAttrs;
    }
}
