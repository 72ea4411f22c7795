/*
 * Read-only counts describing a 3D scene: geometry totals and the numbers of animations,
 * armatures, materials, meshes, textures and UV maps. Nothing in this class assigns them, so each
 * stays zero unless set by reflection, for example during deserialisation.
 */
package com.telsalix.search.model;

public class SceneStatsModel extends DefaultModel {

    private long edges;
    private long faces;
    private long objects;
    private long triangles;
    private long vertices;
    private long animations;
    private long armatures;
    private long materials;
    private long meshes;
    private long textures;
    private long uv_maps;

    public long getEdges() {
        return edges;
    }

    public long getFaces() {
        return faces;
    }

    /**
     * Marked deprecated, but still returns the stored objects count.
     */
    @Deprecated
    public long getObjects() {
        return objects;
    }

    public long getTriangles() {
        return triangles;
    }

    public long getVertices() {
        return vertices;
    }

    public long getAnimations() {
        return animations;
    }

    public long getArmatures() {
        return armatures;
    }

    public long getMaterials() {
        return materials;
    }

    public long getMeshes() {
        return meshes;
    }

    public long getTextures() {
        return textures;
    }
    
    public long getUv_maps() {
        return uv_maps;
    }

}
