/*
 * Lazily created single journal-backed queue named "BackgroundFileIndexQueue" with capacity
 * Integer.MAX_VALUE; the constructor is private, so getInstance is the only way to obtain it.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.indexer.journal.jms.JournalQueue;

public class BackgroundFileIndexQueue extends JournalQueue {

    private static BackgroundFileIndexQueue instance;

    public static BackgroundFileIndexQueue getInstance() {
        if (instance == null) {
            instance = new BackgroundFileIndexQueue("BackgroundFileIndexQueue", Integer.MAX_VALUE);
        }
        return instance;
    }

    private BackgroundFileIndexQueue(String name, int capacity) {
        super(name, capacity);
    }
}
