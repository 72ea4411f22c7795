/*
 * Copies the asset-only fields and the id of a PartialAssetModel into final fields, so that only
 * those fields of an ASSET document are carried. The lists, map and objects are the same
 * references the source returns, not copies, so later changes to the source's collections show
 * through here.
 */
package com.telsalix.search.model;

import com.telsalix.search.model.service.TagModel;

import java.util.List;
import java.util.Map;

public class PatchAssetModel extends ElasticModel implements IDataModel {
  private final String id;
  private final String blur;
  private final String blurSize;
  private final List<TagModel> detected;
  private final List<AttributeModel> attributes;
  private final Map<String, Object> customAttributes;
  private final SceneStatsModel sceneStats;
  private final PixelModel dimension;

  /**
   * Takes the tenant and id from the source, so this document matches the one it patches.
   */
  public PatchAssetModel(PartialAssetModel assetModel) {
    super(assetModel.getTenant(), ModelType.ASSET);
    this.id = assetModel.getId();
    this.blur = assetModel.getBlur();
    this.blurSize = assetModel.getBlurSize();
    this.customAttributes = assetModel.getCustomAttributes();
    this.attributes = assetModel.getAttributes();
    this.detected = assetModel.getDetected();
    this.sceneStats = assetModel.getSceneStats();
    this.dimension = assetModel.getDimension();
  }

  @Override
  public String getId() {
    return this.id;
  }

  public String getBlur() {
    return blur;
  }

  public String getBlurSize() {
    return blurSize;
  }

  public List<TagModel> getDetected() {
    return detected;
  }

  public List<AttributeModel> getAttributes() {
    return attributes;
  }

  public Map<String, Object> getCustomAttributes() {
    return customAttributes;
  }

  public SceneStatsModel getSceneStats() {
    return sceneStats;
  }

  public PixelModel getDimension() {
    return dimension;
  }
}
