/*
 * Groups search properties under a key parsed from strings of the form name.N, where the text
 * before the last dot is the identity and N is the sort order. Equality and hashing use only the
 * key, so getById builds an order-less probe that matches a full group in lookups, while compareTo
 * sorts groups by order.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.model.SearchProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GroupKey implements Comparable<GroupKey> {
    private final String groupKey;
    private final int order;
    private final String title;
    private final List<SearchProperty> properties;

    public GroupKey(String groupKey, String title) {
        // For general.2 the key is general and the order is 2; a string with no dot makes
        // lastIndexOf return -1, and substring then throws.
        this.groupKey = getGroupKey(groupKey);
        this.order = getOrder(groupKey);
        this.title = title;
        this.properties = new ArrayList<>();
    }

    private GroupKey(String groupKey) {
        this.groupKey = groupKey;
        this.order = -1;
        this.title = "";
        this.properties = new ArrayList<>();
    }

    public static GroupKey getById(String groupKey) {
        return new GroupKey(groupKey);
    }

    private String getGroupKey(String groupKey) {
        return groupKey.substring(0, groupKey.lastIndexOf("."));
    }

    private int getOrder(String groupKey) {
        String orderString = groupKey.substring(groupKey.lastIndexOf(".") + 1);
        try {
            return Integer.parseInt(orderString);
        } catch (NumberFormatException e) {
            // A non-numeric suffix is rethrown as a ClassCastException carrying the parse message.
            throw new ClassCastException(e.getLocalizedMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GroupKey) {
            GroupKey otherGroupKey = (GroupKey) obj;
            return this.groupKey.equals(otherGroupKey.groupKey);
        } else {
            // Comparing with anything that is not a GroupKey, including null, throws instead of
            // returning false.
            throw new ClassCastException("obj is not of type GroupKey");
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.groupKey);
    }

    @Override
    public int compareTo(GroupKey obj) {
        // Sorts ascending by order; for orders 3 and 1 this returns 2, so the first group sorts
        // after. Probes made by getById carry order -1.
        return this.order - obj.order;
    }

    public String getGroupKey() {
        return this.groupKey;
    }

    public String getTitle() {
        return this.title;
    }

    public List<SearchProperty> getProperties() {
        return this.properties;
    }

    public void addProperty(SearchProperty property) {
        this.properties.add(property);
    }
}
