package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;

/**
 * One entry of the {@code sort} array of a raw search request.
 */
public class SortOrderInfo {

    private final String field;
    private final String order;
    private final String unmappedType;

    public SortOrderInfo(String field, String order, String unmappedType) {
        this.field = field;
        this.order = order;
        this.unmappedType = unmappedType;
    }

    public String getField() {
        return field;
    }

    /**
     * @return the sort order ({@code asc}/{@code desc}, any case), or null (Elasticsearch default) if absent or unknown
     */
    public SortOrder getOrder() {
        for (SortOrder o : SortOrder.values()) {
            if (o.jsonValue().equalsIgnoreCase(order)) {
                return o;
            }
        }
        return null;
    }

    /**
     * @return the {@link FieldType} constant name of the request's {@code unmapped_type} (e.g. {@code long} gives
     * {@code Long}), the value itself if no type has that name, or "" if absent
     */
    public String getUnmappedType() {
        for (FieldType t : FieldType.values()) {
            if (t.jsonValue().equals(unmappedType)) {
                return t.name();
            }
        }
        return unmappedType;
    }
}
