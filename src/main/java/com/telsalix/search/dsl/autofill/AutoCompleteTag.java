package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.search.exception.HSIndexException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AutoCompleteTag extends DefaultAutoFill implements AutoCompleter {

    @Override
    public String getKeyword() {
        return "attributes.key.keyword";
    }

    /*
     Only user defined tags are kept; other keys yield an empty string and are skipped.

     dam_tag_key -> user defined tag
          key -> other tag
     */

    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException {
        for (CompositeBucket b : buckets) {
            String key = (b.key().get("bucket")).stringValue();
            // "dam_tag_color" becomes "color".
            String bucketKey = StringUtils.substringAfter(key,"dam_tag_");
            addItemOffline(bucketKey,b.docCount());
        }
    }

    /**
     * Live additions strip the same prefix as the bulk load, so both maps hold bare tag names.
     */
    @Override
    public void addItem(String key, long count) throws HSIndexException {
        String userTag = StringUtils.substringAfter(key,"dam_tag_");
        super.addItem(userTag,count);
    }
}
