/*
 * Keeps value-to-count maps for one index field and answers prefix queries from them. populate
 * pages through the field's values for each tenant into the offline map, then goLive replaces live
 * with it, so queries keep reading the previous data until a run completes. Subclasses choose the
 * field with getKeyword and may reshape items in addItem or addBulkOffline.
 */
package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class DefaultAutoFill extends DefaultFileTypeStats implements AutoCompleter {

    /**
     * Keys are stored lowercased, compared ignoring case and kept in alphabetical order.
     */
    private final NavigableMap<String, Long> live = Collections.synchronizedNavigableMap(new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    private final NavigableMap<String, Long> offline = Collections.synchronizedNavigableMap(new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    /** The calling request's permissions, per request thread: the completers are shared by all requests. */
    protected final ThreadLocal<ElasticPermissionFilter> filter = new ThreadLocal<>();

    @Override
    public List<String> getSuggested(String prefix, int size) {

        // Takes every key beginning with prefix: "ma" gives the range from "ma" up to "ma"
        // followed by the highest char, so "main" and "max" fall inside, in alphabetical order. An
        // empty prefix gives every key.
        SortedMap<String,?> subMap =  live.subMap(prefix, prefix + Character.MAX_VALUE);

        ArrayList<String> suggestedValues = new ArrayList<>(subMap.keySet());

        return suggestedValues.subList(0,Math.min(size, suggestedValues.size()));
    }

    @Override
    public List<String> getPopular(String prefix, int size) {

        SortedMap<String,Long> subMap =  live.subMap(prefix, prefix + Character.MAX_VALUE);

        // Highest count comes first, and the stable sort keeps equal counts in alphabetical order.
        List<String> popular = subMap.entrySet().stream()
                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        return popular.subList(0,Math.min(size,popular.size()));
    }

    @Override
    public long populate(Tenant... tenants) throws HSException, HSIndexException, IOException {
        long size = 0;
        for (Tenant tenant : tenants) {
            ElasticSearch es = new ElasticSearch(tenant);

            // The first page is requested with "". Each call fills buckets and returns the value
            // for the next page, and null ends the loop.
            String next = "";
            do {
                List<CompositeBucket> buckets = new ArrayList<>();
                next = es.fetchPaginatedFieldValues(getKeyword(), next, buckets);
                size += buckets.size();
                addBulkOffline(buckets);
            }
            while ( next != null);
        }

        // goLive runs once after all tenants, so a value found in several tenants holds the sum of
        // its counts. If a fetch throws, this line is never reached and live keeps its old
        // contents.
        goLive();

        return size;
    }

    @Override
    public void setPermission(Context ctx) throws P4JavaException, HSException {
        // override if required.
        // a general purpose auto-fill may not need be security conscious.
        filter.set(null);
    }

    public ElasticPermissionFilter getFilter() {
        return filter.get();
    }

    @Override
    public Map<String, Long> getLive() {
        return live;
    }

    @Override
    public void addItem(String item, long count) throws HSIndexException {
        if ( StringUtils.isEmpty(item)) return;

        // Lowercasing merges spellings: adding "Main" with 2 and then "main" with 3 leaves main =
        // 5.
        item = item.toLowerCase();

        Long value = live.get(item);
        long total = (value == null) ? count : value + count;
        live.put(item, total);
    }

    @Override
    public void addItemOffline(String item, long count) throws HSIndexException {
        if ( StringUtils.isEmpty(item)) return;

        item = item.toLowerCase();

        Long value = offline.get(item);
        long total = (value == null) ? count : value + count;
        offline.put(item, total);
    }

    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException {
        for (CompositeBucket b : buckets) {
            addItemOffline((b.key().get("bucket")).stringValue(), b.docCount());
        }
    }

    @Override
    public void clear() {
        live.clear();
        offline.clear();
    }

    @Override
    public void goLive() {
        // The synchronized wrapper locks on itself, so holding live here makes its single calls,
        // such as get, put and subMap, wait until the swap is done instead of seeing an empty map.
        synchronized (live) {
            live.clear();
            live.putAll(offline);
        }
        offline.clear();
    }
}
