/*
 * Offers depot-path completions one folder level at a time, from path counts read in bulk and held
 * in two path trees. A populate run fills _offline, and goLive copies it into _live, which queries
 * read. Each path is split at slashes into parts that all carry the path's count, and the same
 * path is passed to the ext completer, which keeps only its extension. When permissions are
 * required, each candidate is checked against the calling thread's protections, so setPermission
 * must run on that thread before a query.
 */
package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.mapapi.MapItem;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.controller.AbstractController;
import com.telsalix.search.controller.StatisticsController;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import io.javalin.http.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AutoCompleteDepotPath extends DefaultAutoFill implements AutoCompleter {

    /**
     * Queries read this tree, and every access to it sits inside synchronized(_live).
     */
    private final TreeMap<AutoPath> _live = new TreeMap<>();
    private final TreeMap<AutoPath> _offline = new TreeMap<>();


    @Override
    public List<String> getSuggested(String depotPath, int size) {
        final String prefix = getPrefix(depotPath);
        LinkedList<AutoPath> list = getAutoPathParts(depotPath);

        List<AutoPath> paths;
        synchronized (_live) {
            paths = _live.get(list);
        }

        // The lookup key is the query's parts, so "//depot/ma" gives [depot, ma]. Candidates whose
        // name starts with "ma", ignoring case, and that pass filterPath are kept in the tree's
        // order, and subList then caps them at size.
        List<String> suggestedValues = paths.stream()
                .map(AutoPath::path)
                .filter(path -> path.toLowerCase().startsWith(prefix.toLowerCase()))
                .filter(path -> filterPath(depotPath,path))
                .collect(Collectors.toList());

        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    @Override
    public List<String> getPopular(String depotPath, int size) {
        final String prefix = getPrefix(depotPath);
        LinkedList<AutoPath> list = getAutoPathParts(depotPath);

        List<AutoPath> paths;
        synchronized (_live) {
            paths = _live.get(list);
        }

        // Sorting before filtering gives the same order as sorting after. Highest count comes
        // first, and because Stream.sorted is stable, paths with equal counts keep the tree's
        // order.
        List<String> suggestedValues = paths.stream()
                .sorted(Collections.reverseOrder(AutoPath::compareTo))
                .map(AutoPath::path)
                .filter(path -> path.toLowerCase().startsWith(prefix.toLowerCase()))
                .filter(path -> filterPath(depotPath,path))
                .collect(Collectors.toList());

        // The result is a view of the collected list, and a negative size makes subList throw.
        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    // //depot/folder/subfolder/file -> folder/subfolder/file -> [folder,subfolder,file]
    private LinkedList<AutoPath> toAutoPaths(String depotFile, long count) throws HSIndexException {
        String depotPath = P4JavaHelper.parseDepotPath(depotFile);

        LinkedList<AutoPath> list = new LinkedList<>();
        // Every part receives the file's full count.
        for (String p : split(depotPath))
            list.add(new AutoPath(p, count));
        return list;
    }

    @Override
    public void addItem(String depotFile, long count) throws HSIndexException {
        if(StringUtils.isEmpty(depotFile)) return;

        synchronized (_live) {
            // toAutoPaths runs inside the lock. If it throws HSIndexException, _live stays
            // unchanged and the ext update below is skipped.
            _live.put(toAutoPaths(depotFile,count));
        }

        // This is how the ext completer gets its data, since AutoCompleteTerms.populateAll never
        // populates EXT itself.
        AutoCompleteTerms.EXT.getCompleter().addItem(depotFile,count);
    }

    @Override
    public void addItemOffline(String depotFile, long count) throws HSIndexException {
        if(StringUtils.isEmpty(depotFile)) return;

        synchronized (_offline) {
            _offline.put(toAutoPaths(depotFile,count));
        }

        AutoCompleteTerms.EXT.getCompleter().addItemOffline(depotFile,count);
    }

    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException {
        // The same page of buckets also feeds StatisticsController.fileSizeStats. Each bucket's
        // "bucket" key is a depot file, and its doc count is the amount added.
        StatisticsController.fileSizeStats.addBulkOffline(buckets);
        for (CompositeBucket b : buckets) {
            String key = (b.key().get("bucket")).stringValue();
            long count = b.docCount();
            addItemOffline(key,count);
        }
    }

    @Override
    public void clear() {
        StatisticsController.fileSizeStats.clear();
        AutoCompleteTerms.EXT.getCompleter().clear();
        synchronized (_live) {
            _live.clear();
        }
        synchronized (_offline) {
            _offline.clear();
        }
    }

    @Override
    public void goLive() {

        // Going live cascades to the file-size statistics and the ext completer, so their live
        // data switch together with these paths.
        StatisticsController.fileSizeStats.goLive();
        AutoCompleteTerms.EXT.getCompleter().goLive();
        synchronized (_live) {
            // Clearing and refilling happen under one lock, so a query sees either the old tree or
            // the new one, never an empty one.
            _live.clear();
            _live.putAll(_offline);
        }
        synchronized (_offline) {
            _offline.clear();
        }
    }

    @Override
    public String getKeyword() {
        // populate pages through this field, and the ext completer reads the same field.
        return "depotFile.keyword";
    }

    @Override
    public void setPermission(Context ctx) throws P4JavaException, HSException {
        filter.set(AbstractController.getPermissions(ctx));
    }

    private String[] split(String depotPath)
    {
        // The regex treats a run of slashes as one separator, and the -1 limit keeps a trailing
        // empty part. The first element is then dropped: "//depot/a/" gives [depot, a, ""], and
        // "a/b" gives [b]. Input with no slash, even "", becomes [""].
        String [] path = depotPath.split("/+",-1);
        if ( path.length < 2) path = new String[]{"",""};
        return Arrays.copyOfRange(path,1,path.length);
    }

    private String getPrefix(String depotPath)
    {
        String [] parts = split(depotPath);
        // A trailing slash leaves "" as the prefix, which matches every child.
        return parts[parts.length-1];
    }

    private LinkedList<AutoPath> getAutoPathParts(String depotPath)
    {
        String [] parts = split(depotPath);

        LinkedList<AutoPath> list = new LinkedList<>();
        for (String p : parts)
            list.add(new AutoPath(p, 0L));
        return list;

    }

    private boolean filterPath(String depotPath, String prefix) {
        if ( !SystemConfigurations.service().getPermissionRequired())
            return true;

        // The path to check joins the typed folder and the candidate: "//depot/ma" with candidate
        // "main" gives "//depot/main/...", and an empty candidate gives "//depot/...".
        String depotPathCleaned = depotPath.substring(0, depotPath.lastIndexOf('/') + 1);

        String prefixCleaned = StringUtils.isEmpty(prefix) ? "..." : prefix+"/...";
        String path = depotPathCleaned + prefixCleaned;

        // This is null unless setPermission ran on this thread, and calling getProtects on null
        // throws a NullPointerException.
        ElasticPermissionFilter filter = getFilter();
        List<IProtectionEntry> protects = filter.getProtects();

        final MapTable mapTable = MapTableBuilder.buildMapTable(protects, MapTableBuilder.Permission.READ);
        // The READ map table is rebuilt from the protections for every candidate, and the
        // candidate is allowed when its path matches an entry on the left-hand side.
        mapTable.disambiguate();

        MapItem entry = mapTable.check(MapTableT.LHS, path);

        return entry != null;
    }

    /**
     * A path part with a count. Equality and hash use the path only, while compareTo orders by
     * count and returns 0 for equal paths: ("a",3) sorts before ("b",7), and ("a",5) against
     * ("b",5) also gives 0.
     */
    private record AutoPath(String path, Long count) implements Comparable<AutoPath> {

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AutoPath)) return false;
            AutoPath autoPath = (AutoPath) o;
            return Objects.equals(path, autoPath.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path);
        }

        @Override
        public int compareTo(AutoPath o) {
            if (this.equals(o)) return 0;
            return Long.compare(count, o.count);
        }
    }
}
