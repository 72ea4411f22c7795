/*
 * Derives counts per type, per category and for the remaining types from the map that getLive
 * returns, read as type name to count.
 */
package com.telsalix.search.dsl.autofill;

import com.telsalix.search.types.Category;
import com.telsalix.search.types.EnumTypes;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class DefaultFileTypeStats implements FileTypeStats {

    @Override
    public Long getTotal() {
        // Sums every count, giving 0 for an empty map.
        return getLive().values().stream().mapToLong(f -> f).sum();
    }

    @Override
    public Long getTypeCount(String type) {
        // Returns null when the type is absent, and the methods below skip such types.
        return getLive().get(type);
    }

    @Override
    public Long getCategoryCount(Category category) {

        long total = 0l;
        Set<String> extensions = new HashSet<>();
        for (EnumTypes type : category.getTypes()) {
            String ext = type.getExt();
            // Each extension is counted once even if several types share it: two types with "jpg"
            // and a count of 10 add 10, not 20.
            if (!StringUtils.isEmpty(ext) && !extensions.contains(ext)) {
                extensions.add(ext);

                Long count = getTypeCount(ext);
                if (count != null)
                    total += count;
            }
        }

        return total;
    }

    @Override
    public Map<String,Long> getTypes(Category category) {
        Map<String,Long> map = new java.util.TreeMap<>();
        for (EnumTypes type : category.getTypes()) {
            String ext = type.getExt();
            if ( !StringUtils.isEmpty(ext)) {
                Long count = getTypeCount(ext);
                if ( count != null)
                    map.put(ext,count);
            }
        }
        // Entries are ordered by highest count first, up to 1000 of them. The LinkedHashMap keeps
        // that order, and since the keys are already unique the merge function never runs.
        return map.entrySet().stream().sorted(Map.Entry.<String,Long>comparingByValue(Comparator.reverseOrder()))
                .limit(1000)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k, v) -> k, LinkedHashMap::new));
    }

    @Override
    public Map<String,Long> getOthers(Set<String> processed)
    {
        // Keeps the types not in processed, highest count first, up to 1000.
        return getLive().entrySet()
                .stream()
                .filter(e -> !processed.contains(e.getKey()))
                .sorted(Map.Entry.<String,Long>comparingByValue(Comparator.reverseOrder()))
                .limit(1000)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k, v) -> k, LinkedHashMap::new));
    }
}
