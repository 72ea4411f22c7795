/*
 * Pulls tasks from one journal queue on demand and hands each out as a text message whose
 * destination is that same queue, so that acknowledging the message reaches the queue. receive and
 * receiveNoWait do one poll each and return null when nothing is there. Timed receive, selectors
 * and listeners throw JMSException. Closing the consumer asks the queue to requeue its pending
 * tasks.
 */
package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.Task;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local journal driver-based implementation of JMS MessageConsumer, not intended for general use.
 */
class JournalMessageConsumer implements MessageConsumer {

	private static final Logger LOGGER = LoggerFactory.getLogger(JournalMessageConsumer.class);
	private final JournalQueue q;
	
	public JournalMessageConsumer(JournalQueue destination) {
		q = destination;
	}

	@Override
	public String getMessageSelector() throws JMSException {
		throw new JMSException("JournalMessageConsumer does not support message selectors.");
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		throw new JMSException("JournalMessageConsumer does not support message listeners.");
	}

	@Override
	public void setMessageListener(MessageListener listener) throws JMSException {
		throw new JMSException("JournalMessageConsumer does not support message listeners.");
	}

	@Override
	public Message receive() throws JMSException {
		// A null from poll is returned as null at once, so receive() here does not wait for a
		// message; QueueWorker sleeps and polls again when it gets null.
		Task t = q.poll();
		if (t == null)
			return null;
		// Passing the queue as the destination lets P4SearchMessage.acknowledge call the queue's
		// acknowledge for this task once the task has been handled.
		return new P4SearchTextMessage(t, q);
	}

	@Override
	public Message receive(long timeout) throws JMSException {
		throw new JMSException("JournalMessageConsumer does not support receive with timeout.");
	}

	@Override
	public Message receiveNoWait() throws JMSException {
		// Does the same single poll as receive(), so the two calls behave the same.
		return receive();
	}

	@Override
	public void close() throws JMSException {
		//  When the message consumer is closed, unacknowledged messages return to their queue
		//  in order to be processed by another consumer.
		try {
			q.requeuePending();
		} catch (IOException e) {
			LOGGER.error("Failed to requeue pending tasks", e);
			// The IOException is logged with its stack trace, then reported with only its message,
			// because close() may only throw JMSException.
			throw new HSJMSException("Failed to requeue pending tasks: " + e.getLocalizedMessage());
		}
	}
	
}
