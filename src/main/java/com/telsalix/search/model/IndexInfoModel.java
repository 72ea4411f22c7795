package com.telsalix.search.model;

/**
 * Name (and size, for indices) of an Elasticsearch index, template or policy behind an alias.
 */
public class IndexInfoModel extends DefaultModel {

    private final String name;
    private final String size;

    public IndexInfoModel(String name) {
        // With a null size, Gson writes only the name.
        this(name, null);
    }

    public IndexInfoModel(String name, String size) {
        this.name = name;
        this.size = size;
    }
}
