/*
 * Lazily created single journal-backed queue named "IndexQueue" with capacity Integer.MAX_VALUE;
 * the constructor is private, so getInstance is the only access.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.indexer.journal.jms.JournalQueue;

public class ChangeIndexQueue extends JournalQueue {

    private static ChangeIndexQueue instance;

    public static ChangeIndexQueue getInstance() {
        if (instance == null) {
            instance = new ChangeIndexQueue("IndexQueue", Integer.MAX_VALUE);
        }
        return instance;
    }

    private ChangeIndexQueue(String name, int capacity) {
        super(name, capacity);
    }
}
