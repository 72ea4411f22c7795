/*
 * Lazily created single journal-backed queue named "FileIndexQueue" with capacity
 * Integer.MAX_VALUE, reached only through getInstance.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.indexer.journal.jms.JournalQueue;

public class FileIndexQueue extends JournalQueue {

    private static FileIndexQueue instance;

    public static FileIndexQueue getInstance() {
        if (instance == null) {
            instance = new FileIndexQueue("FileIndexQueue", Integer.MAX_VALUE);
        }
        return instance;
    }

    private FileIndexQueue(String name, int capacity) {
        super(name, capacity);
    }
}
