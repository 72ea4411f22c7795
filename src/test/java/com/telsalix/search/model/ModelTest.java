/*
 * Checks models built from file specs and ids, and data added after construction: custom
 * attributes read from raw bytes, and sprites on a ribbon.
 */
package com.telsalix.search.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.configuration.Tenant;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The models built from file specs and document ids, and what is added to them after. */
class ModelTest {

    private static final Tenant TENANT = new Tenant("default");

    @Test
    void specWithoutActionAndGraphCommitIdAreParsed() throws Exception {
        // No action is passed, so getAction is null; revision 2 shows in the id as #2.
        PartialAssetModel model = new PartialAssetModel(TENANT, new FileSpec("//depot/a.txt", 2, 5, null, "text"));
        assertEquals("asset-//depot/a.txt#2", model.getId());
        assertNull(model.getAction());
        // An id starting with graph-commit- parses to GRAPH_COMMIT.
        assertEquals(ModelType.GRAPH_COMMIT, ModelType.parseFromId("graph-commit-0a1b2c"));
    }

    @Test
    void customAttributeAndSpriteAreAddedToNewModels() {
        PartialAssetModel asset = new PartialAssetModel(TENANT);
        // The attribute value is JSON bytes holding key and value; the resulting map takes both
        // from that JSON, not from the attribute name.
        asset.addCustomAttributes(Map.of("dam_custom_colour", "{\"key\":\"colour\",\"value\":\"red\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Map.of("colour", "red"), asset.getCustomAttributes());
        RibbonModel ribbon = new RibbonModel();
        ribbon.addSprite(new RibbonModel.SpriteModel(0, 0L, 0, 0));
        // Sprites serialize under sprites, with index as the first field.
        assertTrue(ribbon.toJson().contains("\"sprites\":[{\"index\":0"), ribbon.toJson());
    }
}
