/*
 * Lazily created single journal-backed queue named "IndexQueue" with unbounded capacity; the
 * private constructor leaves getInstance as the only way to obtain it.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.indexer.journal.jms.JournalQueue;

public class BackgroundChangeIndexQueue extends JournalQueue {

    private static BackgroundChangeIndexQueue instance;

    public static BackgroundChangeIndexQueue getInstance() {
        if (instance == null) {
            instance = new BackgroundChangeIndexQueue("BackgroundIndexQueue", Integer.MAX_VALUE);
        }
        return instance;
    }

    private BackgroundChangeIndexQueue(String name, int capacity) {
        super(name, capacity);
    }
}
