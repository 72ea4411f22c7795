package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.indexer.QueueID;

import jakarta.jms.Destination;

/**
 * On-disk journal-based implementation of JMS Destination.
 */
public class JournalDestination implements Destination {

	/**
	 * The name of this destination.
	 */
	String name;

	/**
	 * Constructs a new JournalDestination, representing the destination identified by a given QueueID.
	 *
	 * @param q -- a specification for the destination.
	 */
	public JournalDestination( QueueID q ) {
		// The name is read once here. The QueueID is not kept, so getName never consults it again.
		name = q.getName();
	}

	/**
	 * Gets the name of this destination.
	 *
	 * @return The name of this destination, as a string.
	 */
	public String getName() {
		return name;
	}
}
