/*
 * Describes an asset entity: the tenant and name held by EntityModel, one asset value and an
 * ordered list of texture paths. toString renders them as a commented specification text, with the
 * Name and Type block taken from EntityModel.toString.
 */
package com.telsalix.search.model.entities;

import com.telsalix.search.configuration.Tenant;

import java.util.ArrayList;
import java.util.List;

public class AssetEntityModel extends EntityModel {
    private String asset;

    private List<String> textures = new ArrayList<>();

    public AssetEntityModel(Tenant tenant, String name) {
        super(tenant, name);
    }

    @Override
    public String getId() {
        // The id joins the type from the parent model and the entity name with a hyphen.
        return getType() + "-" + getName();
    }

    public String getAsset() {
        return asset;
    }

    public List<String> getTextures() {
        // Returns the live list, so changes made through it or through addTexture show up in
        // toString.
        return textures;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public void setTextures(List<String> textures) {
        // Copies the given list, so later changes to the caller's list do not reach this model; a
        // null list throws NullPointerException.
        this.textures = new ArrayList<>(textures);
    }

    public void addTexture(String texture) {
        textures.add(texture);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("# A Perforce Asset Specification.\n#\n");
        sb.append("# Name: Unique name.\n#\n");
        sb.append("# Textures: List of depot paths for texture files.\n\n");
        sb.append(super.toString());
        sb.append("Asset: " + this.asset + "\n\n");
        sb.append("Textures: \n");
        for (String t : textures) {
            sb.append("\t" + t + "\n");
        }
        return sb.toString();
    }
}
