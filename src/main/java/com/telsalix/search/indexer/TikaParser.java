/*
 * Holds one lazily created Tika AutoDetectParser, built on the first getInstance call and returned
 * again on every later call.
 */
package com.telsalix.search.indexer;

import org.apache.tika.parser.AutoDetectParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tika document parser wrapper
 */
public class TikaParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(TikaParser.class);
    private static AutoDetectParser instance = null;

    public static AutoDetectParser getInstance() {
        if (instance == null) {
            instance = new AutoDetectParser();
        }
        return instance;
    }
}
