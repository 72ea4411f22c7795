/*
 * Keeps a running byte total for each lower-cased file extension, in two maps. The offline map is
 * filled by addItemOffline or addBulkOffline during a rebuild. The live map is exposed by getLive
 * and is also updated directly by addItem. goLive makes the live map equal to the offline totals
 * and then empties the offline map, so a rebuild must finish filling offline before goLive is
 * called.
 */
package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ExtFileSizeStats extends DefaultFileTypeStats implements FileTypeStats {

    private final Map<String, Long> live = new ConcurrentHashMap<>();

    private final Map<String, Long> offline = new ConcurrentHashMap<>();

    @Override
    public Map<String, Long> getLive() {
        return live;
    }

    @Override
    public void addItem(String ext, long size) {
        // Null or empty extensions are dropped, so a file without an extension never adds to any
        // total.
        if (StringUtils.isEmpty(ext)) return;
        ext = ext.toLowerCase();
        // The lock turns the get, add and put into one step; without it, two concurrent adds for
        // the same extension could lose one size.
        synchronized (live) {
            Long value = live.get(ext);
            long total = (value == null) ? size : value + size;
            live.put(ext, total);
        }
    }

    @Override
    public void addItemOffline(String ext, long size) {
        if (StringUtils.isEmpty(ext)) return;
        ext = ext.toLowerCase();
        synchronized (offline) {
            Long value = offline.get(ext);
            long total = (value == null) ? size : value + size;
            offline.put(ext, total);
        }
    }

    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) {
        for (CompositeBucket b : buckets) {
            String key = b.key().get("bucket").stringValue();
            // The summed size comes back as a double and is truncated to a long here.
            long size = (long) b.aggregations().get("fileSizes").sum().value();
            // The extension is taken from the path in the bucket key, e.g. "a/b/img.PNG" gives
            // "PNG", which addItemOffline then lower-cases.
            String ext = FilenameUtils.getExtension(key);
            addItemOffline(ext, size);
        }
    }

    @Override
    public void clear() {
        synchronized (live) {
            live.clear();
        }
        synchronized (offline) {
            offline.clear();
        }
    }

    @Override
    public void goLive() {
        synchronized (live) {
            live.putAll(offline);
            // putAll alone would keep extensions that no longer appear in the rebuild; retainAll
            // drops them, so live ends up holding exactly the offline keys and values.
            live.keySet().retainAll(offline.keySet());
        }
        synchronized (offline) {
            offline.clear();
        }
    }
}
