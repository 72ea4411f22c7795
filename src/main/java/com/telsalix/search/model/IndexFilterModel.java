package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.p4java.core.IDepot;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.option.server.GetDepotsOptions;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class IndexFilterModel extends DefaultModel {
    private final static String INDEX_FILTER = "indexFilter.json";

    private final List<MapEntry> filters = new ArrayList<>();

    /**
     * Reads the default filter list from the classpath resource indexFilter.json as UTF-8 and
     * parses it with Gson.
     */
    public static IndexFilterModel loadDefault() throws IOException {
        ClassLoader loader = IndexFilterModel.class.getClassLoader();
        try (InputStream stream = loader.getResourceAsStream(INDEX_FILTER)) {
            String json = IOUtils.toString(stream, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            return gson.fromJson(json, IndexFilterModel.class);
        }
    }

    /**
     * Adds a new filter to the filter list.
     * @param mapStr a map string to add
     */
    public void addFilter(String mapStr) {
        if (contains(mapStr)) {
            return;
        }
        // Each new entry's order is the current list size, so entries are numbered 0, 1, 2… in
        // insertion order.
        filters.add(new MapEntry(filters.size(), mapStr));
    }

    public List<MapEntry> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (MapEntry entry: this.filters) {
            sb.append("\n");
            sb.append(entry.toString());
        }
        return sb.toString();
    }

    /**
     * Excludes all depots that are neither local nor stream depots from the Index Filter
     * @param tenant the tenant linked to the connection
     * @throws P4JavaException  if a connection error occurs
     * @throws HSException      if a search error occurs
     */
    public void excludeDepots(Tenant tenant) throws P4JavaException, HSException {

        List<IDepot> depots;
        // The connection is closed before the depots are processed. Only the depot list is used
        // after this.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
            GetDepotsOptions opts = new GetDepotsOptions();
            depots = p4.getDepots(opts);
        }


        for (IDepot depot: depots) {
            switch (depot.getDepotType()) {
                // Local and stream depots stay indexable. Every other depot type gets an exclusion
                // line.
                case LOCAL, STREAM -> {}
                default -> {
                    // E.g. depot "spec" gives "-//spec/...".
                    String mapStr = "-//" + depot.getName() + "/...";
                    addFilter(mapStr);
                }
            }
        }
    }

    /**
     * Check if the map string is equals to one of the filters
     *
     * @param mapStr a map string
     * @return  true if the filter list contain the new map.
     */
    private boolean contains(String mapStr) {
        MapEntry entry = new MapEntry(0, mapStr);
        for (MapEntry e: this.filters) {
            if (e == entry) {
                return true;
            } else if (e.getType().equals(entry.getType())) {
                if (e.getLeft().equals(entry.getLeft())) {
                    return true;
                }
            }
        }
        return false;
    }

}
