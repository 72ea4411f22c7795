/*
 * Names the kinds of indexed documents, each with a lowercase name used as an id prefix, and turns
 * strings and document ids back into a kind.
 */
package com.telsalix.search.model;

import com.telsalix.search.exception.HSIndexException;

import org.apache.commons.lang3.StringUtils;

public enum ModelType {
  ENTITY("entity"),
  CONTENT("content"),
  ASSET("asset"),
  REVISION("revision"),
  CHANGE("change"),
  USER("user"),
  GRAPH_COMMIT("graph-commit");

  private final String name;

  ModelType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Matching ignores case, so "Asset" gives ASSET. A null or empty name and an unmatched name
   * throw different messages.
   */
  public static ModelType parse(String model) throws HSIndexException {
    if (StringUtils.isEmpty(model)) {
      throw new HSIndexException("Model not defined.");
    }

    for (ModelType m : ModelType.values()) {
      if (model.equalsIgnoreCase(m.getName())) {
        return m;
      }
    }

    throw new HSIndexException("Unknown model: " + model);
  }

  /**
   * Matches the name plus a hyphen at the start of the id, ignoring case. For example,
   * "graph-commit-42" gives GRAPH_COMMIT. Any other id containing a hyphen goes to parse with the
   * text before the first hyphen, and an id with no hyphen throws "Model not defined.".
   */
  public static ModelType parseFromId(String id) throws HSIndexException {
    for (ModelType m : ModelType.values()) {
      if (id.regionMatches(true, 0, m.getName() + "-", 0, m.getName().length() + 1)) {
        return m;
      }
    }
    String[] parts = id.split("-", 2);
    if (parts.length == 2) {
      String typePart = parts[0];
      return parse(typePart);
    }

    throw new HSIndexException("Model not defined.");
  }

  @Override
  public String toString() {
    return name;
  }
}
