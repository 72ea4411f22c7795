package com.telsalix.search.indexer.journal.jms;

/**
 * Enumerates the possible access modes for the Journal JMS driver
 *
 */
public enum JournalAccessMode {

	/**
	 * Read-only mode.
	 */
	ReadOnly,

	/**
	 * Write-only mode.
	 */
	WriteOnly,

	/**
	 * Read/Write mode.
	 */
	ReadWrite
}
