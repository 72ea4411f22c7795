/*
 * Holds the text of one file revision for a CONTENT document, identified by depot path and
 * revision.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSIndexException;

/**
 * Container for the raw/parsed content of a file revision and its metadata.
 */
public class PartialContentModel extends ElasticModel implements IDataModel {

  private String depotFile;
  private int rev;
  private String content;

  public PartialContentModel(Tenant tenant, String depotFile, int rev) throws HSIndexException {
    super(tenant, ModelType.CONTENT);

    this.depotFile = depotFile;
    this.rev = rev;
  }

  /**
   * Returns null until setContent is called.
   */
  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public String getId() {
    // For example, "//depot/a.txt" at revision 3 gives "content-//depot/a.txt#3".
    return ModelType.CONTENT.getName() + "-" + this.depotFile + "#" + this.rev;
  }

  public String getDepotFile() {
    return depotFile;
  }

  public int getRev() {
    return rev;
  }
}
