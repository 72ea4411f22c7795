package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.indexer.DefaultQueue;

/**
 * Journal-based implementation of JMS Queue.
 */
public class JournalQueue extends DefaultQueue {

	/**
	 * Constructs a new JournalQueue, using a given name.
	 *
	 * @param name
	 *            -- The name of this destination.
	 */
	JournalQueue( String name ) {
		// Integer.MAX_VALUE as capacity leaves this package-internal form effectively unbounded;
		// public callers must choose a capacity.
		super(name, Integer.MAX_VALUE);
	}

	/**
	 * Constructs a new JournalQueue given a name and a capacity.
	 *
	 * @param name
	 *            -- The name of this destination.
	 * @param capacity
	 *            -- The capacity of this destination.
	 */
	public JournalQueue( String name, int capacity ) {
		super(name, capacity);
	}
}
