/*
 * Contract for per-file-type statistics. Items are recorded either straight into the live view or
 * into an offline staging set, and goLive switches the staged data in. The getters read back
 * totals, counts per category and counts per type.
 */
package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.types.Category;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FileTypeStats {
    Map<String, Long> getLive();
    Long getTotal();
    Long getCategoryCount(Category category);
    Map<String, Long> getTypes(Category category);
    Map<String, Long> getOthers(Set<String> existing);
    Long getTypeCount(String type);
    void addItem(String item, long size) throws HSIndexException;
    void addItemOffline(String item, long size) throws HSIndexException;
    void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException;

    void clear();
    void goLive();
}
