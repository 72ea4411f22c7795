package com.telsalix.search.dsl.autofill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Prefix tree of path parts (not {@link java.util.TreeMap}): each node maps a part to the tree below it.
 * <br/>
 * Used by {@link AutoCompleteDepotPath} for the folders/files of the depot paths. Parts keep their insertion
 * order (the order of the populate aggregation) and the first key stored for an equal part. Not thread safe.
 *
 * @param <T> part type (equality decides which parts are the same node)
 */
public class TreeMap<T> {

    private final Map<T, TreeMap<T>> children = new LinkedHashMap<>();

    /**
     * Adds a path, one node per part.
     *
     * @param path parts from the root
     */
    public void put(LinkedList<T> path) {
        TreeMap<T> node = this;
        for (T part : path) {
            node = node.children.computeIfAbsent(part, p -> new TreeMap<>());
        }
    }

    /**
     * Gets the parts that follow a path without its last (partial) part, e.g. [depot, ma] gives the
     * parts under 'depot'.
     *
     * @param path parts from the root, the last one being the prefix being typed
     * @return the candidate parts, empty if the path is unknown
     */
    public List<T> get(LinkedList<T> path) {
        TreeMap<T> node = this;
        for (T part : path.subList(0, Math.max(0, path.size() - 1))) {
            node = node.children.get(part);
            if (node == null) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>(node.children.keySet());
    }

    /**
     * Merges a copy of another tree into this one.
     *
     * @param tree to copy from
     */
    public void putAll(TreeMap<T> tree) {
        tree.children.forEach((part, sub) -> children.computeIfAbsent(part, p -> new TreeMap<>()).putAll(sub));
    }

    /**
     * Removes all paths.
     */
    public void clear() {
        children.clear();
    }
}
