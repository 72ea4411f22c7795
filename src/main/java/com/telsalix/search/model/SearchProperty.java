/*
 * Describes one configuration entry for display. The constructor splits a full key into a group
 * prefix and a short id, and keeps the value, the type, and whether TenantConfiguration marks the
 * key as writable. Title and help are set afterwards by the caller.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.TenantConfiguration;
import com.telsalix.search.exception.HSModelException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SearchProperty {

    /**
     * SearchConfigModel skips EXCLUDE keys before building a property; the other constants are
     * stored as given.
     */
    public enum TYPE {
        BOOLEAN,
        LIST,
        NUMBER,
        TEXT,
        URL,
        HIDDEN,
        EXCLUDE;
    }

    private String id;
    private String group;
    private Object value;
    private TYPE type;
    private boolean writable;

    @SuppressWarnings("unused")
    private String regex;

    private String title;
    private String help;
    @SuppressWarnings("unused")
    private String groupDesc;

    @SuppressWarnings("unused")
    private String hint;

    public SearchProperty(String id, Object value, TYPE type) throws HSModelException, IOException {
        this.value = value;
        this.type = type;
        // Checked against the full key, before id is cut down to its short form.
        this.writable = TenantConfiguration.isKeyProperty(id);

        if (!id.startsWith("com.telsalix.p4search")) {
            throw new HSModelException("Invalid property key: " + id);
        }
        // indexOfDifference returns the prefix length, 21, and the +1 skips the dot. Example:
        // com.telsalix.p4search.index.timeout gives path index.timeout, group
        // com.telsalix.p4search.index and id timeout.
        String path = id.substring(StringUtils.indexOfDifference(id, "com.telsalix.p4search") + 1);

        // A path with no further dot makes substring throw StringIndexOutOfBoundsException.
        int index = path.indexOf(".");
        group = "com.telsalix.p4search." + path.substring(0, index);
        this.id = path.substring(index + 1);
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public Object getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TYPE getType() {
        return type;
    }

    public boolean isWritable() {
        return writable;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

}
