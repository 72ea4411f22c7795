/*
 * Reads a raw search request JSON string with Gson into plain fields: the query kept as JSON text,
 * paging, sort entries, the queryType, collapse field, a cardinality aggregation field and a
 * headRev flag. Each missing key falls back to a fixed default, and the getters return the parsed
 * values as stored.
 */
package com.telsalix.search.controller;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.openapi.OpenApiExample;

import java.util.ArrayList;
import java.util.List;

public class RawSearchFilter {
    private String query;
    private int size;
    private int from;
    private List<SortOrderInfo> sortList = new ArrayList<>();
    private String type;
    private String collapseField;
    private String aggsField;
    private boolean headRev;


    /**
     * Leaves every String null, size and from at 0 and the sort list empty, unlike the parsing
     * constructor's defaults.
     */
    public RawSearchFilter() {

    }

    /**
     * Throws if q is not valid JSON or its root is not an object; query holds the JSON text of the
     * query element, not a decoded value.
     */
    public RawSearchFilter(String q) {
        JsonElement jsonElement = JsonParser.parseString(q);
        JsonObject rootObject = jsonElement.getAsJsonObject();
        query = rootObject.has("query") ? rootObject.get("query").toString() : "";
        // Without "size" or "from" the defaults give the first page of ten hits.
        size = rootObject.has("size") ? rootObject.get("size").getAsInt() : 10;
        from = rootObject.has("from") ? rootObject.get("from").getAsInt() : 0;
        if (rootObject.has("sort")) {
            // Each sort array element must be an object whose values are objects;
            // {"rev":{"order":"desc"}} becomes a SortOrderInfo of "rev", "desc" and "", and a
            // missing order or unmapped_type becomes "".
            JsonArray sortArray = rootObject.get("sort").getAsJsonArray();
            for(JsonElement element: sortArray) {
                JsonObject sortEntry = element.getAsJsonObject();
                for(String name: sortEntry.keySet()) {
                    JsonObject childObject = sortEntry.getAsJsonObject(name);
                    JsonElement jOrder = childObject.get("order");
                    String order = jOrder == null?"":jOrder.getAsString();
                    JsonElement jUnmappedType = childObject.get("unmapped_type");
                    String unmappedType = jUnmappedType == null ?"": jUnmappedType.getAsString();
                    SortOrderInfo sortOrder = new SortOrderInfo(name, order, unmappedType);
                    sortList.add(sortOrder);
                }
            }
        }

        type = rootObject.has("queryType") ? rootObject.get("queryType").getAsString() : "";

        collapseField = "";
        if (rootObject.has("collapse")) {
            JsonObject jsonObject = rootObject.get("collapse").getAsJsonObject();
            if(jsonObject.has("field")) {
                collapseField = jsonObject.get("field").getAsString();
            }
        }

        aggsField = "";
        // Only aggs.totalCollapsed.cardinality.field is read; any other aggregation is ignored and
        // leaves aggsField empty.
        if (rootObject.has("aggs")) {
            JsonObject jsonObject = rootObject.get("aggs").getAsJsonObject();
            if(jsonObject.has("totalCollapsed")) {
                JsonObject jsonObjectTotalCollapsed = jsonObject.get("totalCollapsed").getAsJsonObject();
                if (jsonObjectTotalCollapsed.has("cardinality")) {
                    JsonObject jsonObjectCardinality = jsonObjectTotalCollapsed.get("cardinality").getAsJsonObject();
                    if (jsonObjectCardinality.has("field")) {
                        aggsField = jsonObjectCardinality.get("field").getAsString();
                    }
                }
            }
        }

        // Absent headRev means false; a non-boolean value there throws.
        headRev = rootObject.has("headRev") ? rootObject.get("headRev").getAsBoolean() : false;
    }

    @OpenApiExample("Any search text")
    public String getQuery() {
        return query;
    }

    public int getSize() {
        return size;
    }

    public int getFrom() {
        return from;
    }

    public List<SortOrderInfo> getSortList() {
        return sortList;
    }

    public String getType() {
        return type;
    }

    public String getCollapseField() {
        return collapseField;
    }

    public String getAggsField() {
        return aggsField;
    }

    @OpenApiExample("true - to get head revisions only")
    public boolean isHeadRev() {
        return headRev;
    }
}
