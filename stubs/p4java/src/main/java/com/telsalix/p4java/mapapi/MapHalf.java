// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.mapapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One side of a map line. Wildcards: {@code ...} any run of characters including '/', {@code *} any run
 * without '/', {@code %%1}-{@code %%9} positional, like {@code *}. Any other text is literal.
 */
public final class MapHalf {
    private static final Pattern WILD = Pattern.compile("\\.\\.\\.|\\*|%%[0-9]");
    private final String text;
    private final Pattern pattern;
    private final List<String> wilds = new ArrayList<>();

    MapHalf(String text, boolean caseSensitive) {
        this.text = text;
        StringBuilder regex = new StringBuilder();
        Matcher m = WILD.matcher(text);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(text.substring(last, m.start())));
            regex.append("...".equals(m.group()) ? "(.*)" : "([^/]*)");
            wilds.add(m.group());
            last = m.end();
        }
        regex.append(Pattern.quote(text.substring(last)));
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        this.pattern = Pattern.compile(regex.toString(), flags);
    }

    /** @return the text of this side. */
    public String get() {
        return text;
    }

    /** @return a matcher that matched the whole path, or null. */
    Matcher match(String path) {
        Matcher m = pattern.matcher(path);
        return m.matches() ? m : null;
    }

    /** Fills this side's wildcards with what the other side's wildcards matched. */
    String fill(MapHalf from, Matcher m) {
        StringBuilder sb = new StringBuilder();
        Matcher w = WILD.matcher(text);
        int last = 0;
        int plain = 0;
        while (w.find()) {
            sb.append(text, last, w.start());
            String wild = w.group();
            int group = wild.startsWith("%%") ? from.wilds.indexOf(wild) : from.plainIndex(plain++);
            sb.append(group < 0 ? "" : m.group(group + 1));
            last = w.end();
        }
        return sb.append(text.substring(last)).toString();
    }

    /** @return the index of the n-th non-positional wildcard, or -1. */
    private int plainIndex(int n) {
        for (int i = 0; i < wilds.size(); i++) {
            if (!wilds.get(i).startsWith("%%") && n-- == 0) {
                return i;
            }
        }
        return -1;
    }
}
