/*
 * Holds the asset-only parts of an ASSET document: blur image data, detected tags, an attribute
 * list, custom attributes, scene statistics and pixel dimensions. Most values arrive as maps from
 * attribute names to raw bytes, which are decoded as UTF-8. Some keys are matched by prefix and
 * others exactly. Entries in the attribute list are unique by case-insensitive key, and the first
 * one added wins. Custom attributes, scene statistics and dimensions are parsed from JSON with
 * Gson.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.model.service.TagModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialAssetModel extends DefaultFileModel implements IDataModel {
  private static final Logger LOGGER = LoggerFactory.getLogger(PartialAssetModel.class);

  public static final String TAG_BLUR = "blur";
  public static final String TAG_THUMB = "thumb";
  public static final String TAG_DAM = "dam";
  public static final String TAG_PREVIEW = "preview";

  public static final String TAG_3D_MODEL = "model";
  public static final String TAG_BLUR_SIZE = "blur_size";

  /**
   * TAG_USER, TAG_AUTO_DETECT and TAG_CUSTOM are matched as key prefixes. TAG_DESC, TAG_STATS and
   * TAG_DIMENSION are matched as whole keys.
   */
  public static final String TAG_USER = "dam_tag_";
  public static final String TAG_DESC = "dam_description";
  public static final String TAG_AUTO_DETECT = "dam_autotag_";
  public static final String TAG_CUSTOM = "dam_custom_";
  public static final String TAG_STATS = "dam_scene_stats";
  public static final String TAG_SCENE_REFS = "dam_scene_refs";
  public static final String TAG_DIMENSION = "dam_dimension";
  public static final String TAG_RIBBON = "dam_ribbon";
  public static final String TAG_RIBBON_JSON = "dam_ribbon_json";

  private String blur;
  private String blurSize;
  private List<TagModel> detected;
  private List<AttributeModel> attributes;
  private Map<String, Object> customAttributes;
  private SceneStatsModel sceneStats;
  private PixelModel dimension;

  /**
   * This constructor leaves the attribute list and the custom map null; the add methods create
   * them on first use.
   */
  public PartialAssetModel(Tenant tenant) {
    super(tenant, ModelType.ASSET);
  }

  public PartialAssetModel(Tenant tenant, IExtendedFileSpec f) throws HSIndexException {
    super(tenant, f, ModelType.ASSET);
    detected = null;
    attributes = new ArrayList<>();
    customAttributes = new HashMap<>();
    sceneStats = null;
    dimension = null;
  }

  public PartialAssetModel(Tenant tenant, IFileSpec f) throws HSIndexException {
    super(tenant, f, ModelType.ASSET);
    detected = null;
    attributes = new ArrayList<>();
    customAttributes = new HashMap<>();
    sceneStats = null;
    dimension = null;
  }

  public String getBlur() {
    return blur;
  }

  public String getBlurSize() {
    return blurSize;
  }

  public void setBlur(String blur) {
    this.blur = blur;
  }

  public void setBlurSize(String blurSize) {
    this.blurSize = blurSize;
  }

  /**
   * Copies both blur values from the thumbnail, replacing any earlier ones.
   */
  public void addBlur(ThumbModel thumbModel) {
    this.blur = thumbModel.getBlur();
    this.blurSize = thumbModel.getBlurSize();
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

  public void setDetected(List<TagModel> detected) {
    this.detected = detected;
  }

  public void setSceneStats(SceneStatsModel sceneStats) {
    this.sceneStats = sceneStats;
  }

  public void setDimension(PixelModel dimension) {
    this.dimension = dimension;
  }

  /**
   * The attribute list is created even when detected is null. Each tag's text is split on commas,
   * so a tag "cat,dog" adds attributes built from "cat" and "dog". Repeats are dropped by
   * addAttribute.
   */
  public void addDetectedToAttributes(List<TagModel> detected) {
    if (attributes == null) {
      attributes = new ArrayList<>();
    }
    if (detected == null) {
      return;
    }

    for (TagModel tag : detected) {
      String tagString = tag.getTag();
      for (String part : tagString.split(",")) {
        addAttribute(new AttributeModel(part));
      }
    }
  }

  /**
   * Only user tags and the description are taken from the map; all other keys are ignored.
   */
  public void addAttributes(Map<String, byte[]> map) {
    if (attributes == null) {
      attributes = new ArrayList<>();
    }

    if (map == null) {
      return;
    }

    for (Map.Entry<String, byte[]> entry : map.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith(TAG_USER) || key.equals(TAG_DESC)) {
        String value = new String(entry.getValue(), StandardCharsets.UTF_8);
        AttributeModel attribute = new AttributeModel(key, value);
        LOGGER.debug("addAttributes: " + attribute);
        addAttribute(attribute);
      }
    }
  }

  /**
   * Takes only auto-detected tag keys. Every value is decoded before the key is checked.
   */
  public void addExistingDetected(Map<String, byte[]> map) {
    if (attributes == null) {
      attributes = new ArrayList<>();
    }

    if (map == null) {
      return;
    }

    for (Map.Entry<String, byte[]> entry : map.entrySet()) {
      final String key = entry.getKey();
      final String value = new String(entry.getValue(), StandardCharsets.UTF_8);

      if (key.startsWith(TAG_AUTO_DETECT)) {
        AttributeModel attribute = new AttributeModel(key, value);
        addAttribute(attribute);
      }
    }
  }

  /**
   * Checks existing keys with a linear scan, so each add costs time in proportion to the list
   * size.
   */
  private void addAttribute(AttributeModel attribute) {
    if (attributes == null) {
      attributes = new ArrayList<>();
    }

    // Existing keys take precedence over new ones (case-insensitive match).
    for (AttributeModel existing : attributes) {
      if (existing.getKey().equalsIgnoreCase(attribute.getKey())) {
        return;
      }
    }

    attributes.add(attribute);
  }

  /**
   * The parameter hides the attributes field, so here "attributes" means the incoming byte map.
   * Each prefixed value must be JSON with key and value. For example, map key "dam_custom_color"
   * holding key "color" is stored as color; a JSON key not found in the map key is logged and
   * skipped. Any exception skips only that entry.
   */
  public void addCustomAttributes(Map<String, byte[]> attributes) {
    if (attributes == null) {
      return;
    }
    if (customAttributes == null) {
      customAttributes = new HashMap<>();
    }

    for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
      final String key = entry.getKey();
      final String value = new String(entry.getValue(), StandardCharsets.UTF_8);

      if (key.startsWith(TAG_CUSTOM)) {
        try {
          Gson gson = new Gson();
          CustomAttribute customAttribute = gson.fromJson(value, CustomAttribute.class);
          String newKey = customAttribute.getKey();
          if (key.contains(newKey)) {
            customAttributes.put(newKey, customAttribute.getValue());
            LOGGER.debug("addCustomAttributes: " + customAttribute);
          } else {
            LOGGER.error("Keys don't match. Custom attribute not indexed: " + key);
          }
        } catch (Exception e) {
          LOGGER.error("Incorrect format. Custom attribute not indexed: " + key);
        }
      }
    }
  }

  /**
   * Scene statistics stay unchanged when the key is absent or its value is empty.
   */
  public void addSceneModelData(Map<String, byte[]> attributes) {
    final String json = readJsonFromMap(attributes, TAG_STATS);
    if (json == null) {
      return;
    }
    Gson gson = new Gson();
    this.sceneStats = gson.fromJson(json, SceneStatsModel.class);
  }

  public void addDimensionData(Map<String, byte[]> attributes) {
    final String json = readJsonFromMap(attributes, TAG_DIMENSION);
    if (json == null) {
      return;
    }
    Gson gson = new Gson();
    this.dimension = gson.fromJson(json, PixelModel.class);
  }

  /**
   * The map must not be null. An empty byte array counts the same as a missing key, and both
   * return null.
   */
  private String readJsonFromMap(Map<String, byte[]> attributes, String key) {
    if (!attributes.containsKey(key)) {
      return null;
    }
    final byte[] entry = attributes.get(key);
    if (entry.length == 0) {
      return null;
    }
    return new String(entry, StandardCharsets.UTF_8);
  }

  /**
   * Target type for custom attribute JSON. Gson skips the transient name field, and an untyped
   * value becomes Gson's default object form, such as Double for numbers.
   */
  private static class CustomAttribute {

    private transient String name;
    private String key;
    private Object value;

    public CustomAttribute() {}

    public String getName() {
      return name;
    }

    public String getKey() {
      return key;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ":" + value;
    }
  }
}
