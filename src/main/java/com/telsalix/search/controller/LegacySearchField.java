/*
 * Holds one legacy field/value pair from a search request body.
 */
package com.telsalix.search.controller;

public class LegacySearchField {
    private String field;
    private String value;

    // maps legacy field names to the index field names
    public String getField() {
        // The mapped name is written back to the field, so later calls return it unchanged.
        switch (field) {
            case "depotpath":
                field = "depotFile";
                break;
            case "modifiedby":
                field = "user";
                break;
        }
        return field;
    }

    public String getValue() {
        return value;
    }
}
