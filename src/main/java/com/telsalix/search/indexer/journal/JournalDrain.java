/*
 * Logs that no external backend is configured and returns without using the given connection
 * factory.
 */
package com.telsalix.search.indexer.journal;

import jakarta.jms.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalDrain {
    private final static Logger LOGGER = LoggerFactory.getLogger(JournalDrain.class);

    public static void drain(ConnectionFactory factory) {
        LOGGER.info("JournalDrain: no external backend configured, skipping drain.");
    }
}
