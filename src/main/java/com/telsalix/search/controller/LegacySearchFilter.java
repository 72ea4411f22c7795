/*
 * Carries the parameters of a legacy search, filled either by Gson from a JSON body through the
 * no-arg constructor or from a single-valued parameter map.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.exception.P4JavaException;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LegacySearchFilter {
    private String userId;
    private String ticket;
    private String query;
    private String queryRaw;

    public enum ResultFormat {DETAILED, SIMPLE}

    private ArrayList<String> paths = new ArrayList<>();
    private ArrayList<LegacySearchField> searchFields = new ArrayList<>();

    private int startRow;
    private int rowCount;
    /**
     * DETAILED is the default when no format is given.
     */
    private ResultFormat resultFormat = ResultFormat.DETAILED;

    public LegacySearchFilter() {
    }

    /**
     * Only query, path, startRow, rowCount and resultFormat are read. Search fields and queryRaw
     * stay unset, and absent row numbers stay 0.
     */
    public LegacySearchFilter(Map<String, String> params) throws P4JavaException {
        query = params.get("query");
        final String path = params.get("path");
        // A null or empty path adds nothing, leaving paths empty.
        if (!StringUtils.isEmpty(path)) {
            paths.add(path);
        }
        try {
            if (params.containsKey("startRow")) {
                startRow = Integer.parseInt(params.get("startRow"));
            }
            if (params.containsKey("rowCount")) {
                rowCount = Integer.parseInt(params.get("rowCount"));
            }
            if (params.containsKey("resultFormat")) {
                // valueOf is case-sensitive, so "simple" fails while "SIMPLE" works. This failure
                // and any non-numeric row value are rethrown as P4JavaException with the cause's
                // message.
                resultFormat = ResultFormat.valueOf(params.get("resultFormat"));
            }
        } catch (Exception e) {
            throw new P4JavaException("Error creating LegacySearchFilter: " + e.getLocalizedMessage());
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getTicket() {
        return ticket;
    }

    public String getQuery() {
        return query;
    }

    public String getQueryRaw() {
        return queryRaw;
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    public ArrayList<LegacySearchField> getSearchFields() {
        return searchFields;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getRowCount() {
        return rowCount;
    }

    public ResultFormat getResultFormat() {
        return resultFormat;
    }
}
