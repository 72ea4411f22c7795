/*
 * Builds a render request for one file revision, with server connection settings, preview format,
 * size and sprite count from the tenant's configuration. One constructor starts from a
 * PreviewModel: it resolves the depot root, asks for a 3D model only if the render service
 * supports it, and lists textures as "path#rev". The other constructor starts from a source
 * attribute: it always uses GLB, leaves the texture lists empty and does not resolve a depot root.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.RenderServiceStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.preview.PreviewModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderRequestModel extends TenantModel {
  private static final Logger LOGGER = LoggerFactory.getLogger(RenderRequestModel.class);

  private String depotFile;
  private String depotRoot;
  private int rev;
  private String p4port;
  private String p4trust;
  private String previewExt;
  private int height;
  private int width;
  private int sampleCount;
  private int spriteCount;
  private String model;
  /**
   * The tenant ID string is kept in its own field alongside the Tenant held by TenantModel.
   */
  private String tenant;
  private String sourceAttribute;
  private List<String> textures;
  private List<String> baseTextures;

  public RenderRequestModel(Tenant tenant, String depotFile, int rev, PreviewModel model)
      throws HSException {
    super(tenant);
    this.tenant = tenant.getTenantID();

    this.depotFile = depotFile;
    this.depotRoot = P4JavaHelper.resolveDepotRoot(tenant, depotFile);
    this.rev = rev;

    this.p4port = SystemConfigurations.tenant(getTenant()).getP4Port();
    this.p4trust = SystemConfigurations.tenant(getTenant()).getP4Trust();

    this.previewExt = SystemConfigurations.tenant(getTenant()).getPreviewFormat().getExt();

    this.width = SystemConfigurations.tenant(getTenant()).getPreviewSize();
    // Height is three quarters of width, with division done first. For example, 1000 gives 750,
    // 1001 also gives 750, and 102 gives 75.
    this.height = (width / 4) * 3;

    this.sampleCount = 1;
    this.spriteCount = SystemConfigurations.tenant(getTenant()).getRibbonSprites();

    // When 3D support is missing, model stays null.
    if (RenderServiceStatus.hasModelSupport(getTenant())) {
      this.model = SystemConfigurations.tenant(getTenant()).get3dModel();
    } else {
      LOGGER.info("Skipping 3D render for " + getId());
    }

    this.textures = new ArrayList<>();
    if (model.getTextures() != null) {
      for (IFileSpec texture : model.getTextures()) {
        // Null entries in the preview model's texture list are skipped.
        if (texture == null) {
          continue;
        }
        String textureFile = texture.getDepotPathString();
        int textureRev = texture.getEndRevision();
        // For example, "//depot/tex/wood.png#4".
        this.textures.add(textureFile + "#" + textureRev);
      }
    }

    // Uses the preview model's list object directly.
    this.baseTextures = model.getBaseTextures();
  }

  public RenderRequestModel(
    Tenant tenant, String depotFile, int rev, String sourceAttribute) throws HSException {
    super(tenant);
    this.tenant = tenant.getTenantID();

    this.depotFile = depotFile;
    // depotRoot is not set on this path, so getDepotRoot returns null.
    this.rev = rev;

    this.sourceAttribute = sourceAttribute;

    this.p4port = SystemConfigurations.tenant(getTenant()).getP4Port();
    this.p4trust = SystemConfigurations.tenant(getTenant()).getP4Trust();

    this.previewExt = SystemConfigurations.tenant(getTenant()).getPreviewFormat().getExt();

    this.width = SystemConfigurations.tenant(getTenant()).getPreviewSize();
    this.height = (width / 4) * 3;

    this.sampleCount = 1;
    this.spriteCount = SystemConfigurations.tenant(getTenant()).getRibbonSprites();

    this.model = "GLB"; // attribute models are processed as GLB

    this.textures = new ArrayList<>();
    this.baseTextures = new ArrayList<>();
  }

  /**
   * Depot path and revision with no type prefix, for example "//depot/a.fbx#2".
   */
  public String getId() {
    return depotFile + "#" + rev;
  }

  public String getDepotFile() {
    return depotFile;
  }

  public String getDepotRoot() {
    return depotRoot;
  }

  public int getRev() {
    return rev;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public int getSpriteCount() {
    return spriteCount;
  }

  public String getPreviewExt() {
    return previewExt;
  }

  public String getSourceAttribute() {
    return sourceAttribute;
  }

  public List<String> getTextures() {
    return textures;
  }

  public List<String> getBaseTextures() {
    return baseTextures;
  }
}
