/*
 * Assembles the configuration page model as localized groups, each holding typed, titled and
 * help-annotated properties. The constructor first reads every group from the locale's ConfigGroup
 * bundle and sorts the groups. It then walks the supplied key/value map, looks up each key's type,
 * skips EXCLUDE keys, and attaches a SearchProperty to its matching group. Titles and help come
 * from locale bundles through safeGet, which falls back to a default text and logs a warning when
 * a key is absent.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.GroupKey;
import com.telsalix.search.exception.HSModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchConfigModel extends DefaultModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchConfigModel.class);
    private List<GroupKey> groups;

    public SearchConfigModel(Map<String, String> keys, Locale locale) throws HSModelException, IOException {
        groups = new ArrayList<>();

        LOGGER.info("Getting translated properties...");
        // Read without a locale, so the default bundle alone decides each key's type.
        ResourceBundle propertyTypes = ResourceBundle.getBundle("ConfigType");
        ResourceBundle helpResourceBundle = ResourceBundle.getBundle("ConfigHelp", locale);
        ResourceBundle titleResourceBundle = ResourceBundle.getBundle("ConfigTitle", locale);
        ResourceBundle groupResourceBundle = ResourceBundle.getBundle("ConfigGroup", locale);

        for (String group : groupResourceBundle.keySet()) {
            String groupValue = groupResourceBundle.getString(group);
            GroupKey key = new GroupKey(group, groupValue);
            groups.add(key);
        }

        // Group order in the result follows GroupKey.compareTo rather than the bundle's key
        // iteration order, which is unspecified.
        groups.sort(GroupKey::compareTo);

        for (Map.Entry<String, String> entry : keys.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Keys missing from ConfigType are treated as TEXT.
            String valueType = safeGet(propertyTypes, key, "TEXT");

            // valueOf throws IllegalArgumentException when the bundle holds a name that is not a
            // SearchProperty.TYPE constant.
            SearchProperty.TYPE type = SearchProperty.TYPE.valueOf(valueType);

            if (type.equals(SearchProperty.TYPE.EXCLUDE)) {
                continue;
            }

            SearchProperty searchProperty = new SearchProperty(key, value, type);

            String group = searchProperty.getGroup();

            // Finds the group built above through GroupKey equality; a property whose group has no
            // entry in ConfigGroup aborts the whole model.
            int index = groups.indexOf(GroupKey.getById(group));

            if (index < 0) {
                throw new HSModelException("Unknown group: " + group);
            }

            searchProperty.setTitle(safeGet(titleResourceBundle, key, "Missing Title"));
            searchProperty.setHelp(safeGet(helpResourceBundle, key, "Help resource bundle is missing."));

            GroupKey groupKey = groups.get(index);

            groupKey.addProperty(searchProperty);
        }
    }

    public List<GroupKey> getGroups() {
        return groups;
    }

    /**
     * Returns the bundle value when the key is present, otherwise the given default after logging
     * a warning.
     */
    private String safeGet(ResourceBundle bundle, String key, String defaultValue) {
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        }

        LOGGER.warn("Unable to find key '" + key + "' in resource '"
                + bundle.getBaseBundleName() + "', using default value: " + defaultValue);
        return defaultValue;
    }

}
