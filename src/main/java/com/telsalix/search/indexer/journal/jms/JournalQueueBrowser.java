/*
 * Gives a read-only view of one journal queue. getQueue returns the wrapped queue, and
 * getEnumeration walks whatever the queue's list() returns at the moment of the call. Selectors
 * throw.
 */
package com.telsalix.search.indexer.journal.jms;

import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Journal-based implementation of JMS QueueBrowser, not intended for general use.
 */
public class JournalQueueBrowser implements QueueBrowser {

	private final JournalQueue jnlQueue;

	public JournalQueueBrowser(JournalQueue journalQueue) {
		this.jnlQueue = journalQueue;
	}
	
	@Override
	public Queue getQueue() throws JMSException {
		return jnlQueue;
	}

	@Override
	public String getMessageSelector() throws JMSException {
		throw new JMSException("JournalQueueBrowser does not support message selectors.");
	}

	@Override
	public Enumeration getEnumeration() throws JMSException {
		return Collections.enumeration(jnlQueue.list());
	}

	/**
	 * The browser holds nothing open, so there is nothing to release.
	 */
	@Override
	public void close() throws JMSException {

	}
}
