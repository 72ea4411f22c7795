// Stand-in for the p4search-filter Elasticsearch plugin (script lang "p4"): only what P4Search sends.
// Not the plugin's or Elasticsearch's code.
package com.telsalix.elastic.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Permission check of the p4search-filter script: {@code params.permissions} holds comma-separated protection
 * entries (trailing comma) in protections-table order (PermissionModel reverses MapTable's highest-first lines),
 * each a depot path pattern prefixed by "" (map), "-" (unmap), "+" (remap) or "&" (andmap). As in Perforce, the
 * last entry whose pattern matches a document's depotFile decides ("-" denies,
 * the others allow); a path no entry matches is denied. Perforce wildcards: "..." matches anything, "*" and
 * "%%1".."%%9" anything but "/". A missing depotFile is taken as the empty path, so user documents
 * (depotFile "") and documents without one are denied unless an entry such as "..." matches the empty path.
 */
final class P4Filter {

    private final List<Pattern> patterns = new ArrayList<>();
    private final List<Boolean> allows = new ArrayList<>();

    P4Filter(String permissions, boolean caseInsensitive) {
        for (String entry : permissions.split(",")) {
            if (entry.isEmpty()) {
                continue;
            }
            char flag = entry.charAt(0);
            boolean prefixed = flag == '-' || flag == '+' || flag == '&';
            String path = prefixed ? entry.substring(1) : entry;
            StringBuilder rx = new StringBuilder();
            for (int i = 0; i < path.length(); i++) {
                if (path.startsWith("...", i)) {
                    rx.append(".*");
                    i += 2;
                } else if (path.charAt(i) == '*') {
                    rx.append("[^/]*");
                } else if (path.startsWith("%%", i) && i + 2 < path.length() && Character.isDigit(path.charAt(i + 2))) {
                    rx.append("[^/]*");
                    i += 2;
                } else {
                    rx.append(Pattern.quote(String.valueOf(path.charAt(i))));
                }
            }
            patterns.add(Pattern.compile(rx.toString(),
                    caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL));
            allows.add(flag != '-');
        }
    }

    boolean allows(String depotFile) {
        for (int i = patterns.size() - 1; i >= 0; i--) {
            if (patterns.get(i).matcher(depotFile).matches()) {
                return allows.get(i);
            }
        }
        return false;
    }
}
