/*
 * Adapts a JournalQueue to the JMS MessageProducer interface, bound to the one queue given at
 * construction, which getDestination also returns. Every other send overload and every delivery
 * getter and setter fails through the shared unsupported() helper with the same HSJMSException, so
 * no delivery settings are ever stored. close has nothing to release.
 */
package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.exception.HSException;

import jakarta.jms.CompletionListener;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.TextMessage;

import java.io.IOException;

/**
 * Local journal driver-based implementation of JMS MessageProducer, not intended for general use.
 * Sending rebuilds the task from the message text and adds it to the queue, which journals it first.
 * Only {@link #send(Message)} of TextMessages is supported.
 */
class JournalMessageProducer implements MessageProducer {

	/**
	 * Target of every accepted send; the producer never switches queues.
	 */
	private final JournalQueue q;

	public JournalMessageProducer( JournalQueue destination ) {
		q = destination;
	}

	/**
	 * A new exception is built on each call, so each throw carries the stack of the member that
	 * refused the call.
	 */
	private static JMSException unsupported() {
		return new HSJMSException( "JournalMessageProducer only supports send(TextMessage)." );
	}

	@Override
	public void send( Message message ) throws JMSException {
		// A null or non-text message fails instanceof and gets the same rejection as the
		// unsupported overloads.
		if ( !( message instanceof TextMessage text ) )
			throw unsupported();
		try {
			// Runs in the caller's thread: the task is rebuilt and queued before send returns.
			q.add( DefaultTask.fromMessage( text ) );
		} catch ( IOException | HSException e ) {
			// send may declare only JMSException, so rebuild or queue failures are rethrown as
			// one, prefixed with the queue's string form to name the queue that failed.
			throw new HSJMSException( q + ": " + e.getLocalizedMessage() );
		}
	}

	@Override
	public void send( Message message, int deliveryMode, int priority, long timeToLive ) throws JMSException {
		// Rejected rather than ignored, so a caller cannot assume that a requested mode, priority
		// or lifetime was applied.
		throw unsupported();
	}

	@Override
	public void send( Destination destination, Message message ) throws JMSException {
		// An explicit destination is refused, because this producer only sends to its own queue.
		throw unsupported();
	}

	@Override
	public void send( Destination destination, Message message, int deliveryMode, int priority, long timeToLive )
			throws JMSException {
		throw unsupported();
	}

	@Override
	public void send( Message message, CompletionListener listener ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void send( Message message, int deliveryMode, int priority, long timeToLive,
			CompletionListener listener ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void send( Destination destination, Message message, CompletionListener listener ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void send( Destination destination, Message message, int deliveryMode, int priority, long timeToLive,
			CompletionListener listener ) throws JMSException {
		throw unsupported();
	}

	@Override
	public Destination getDestination() {
		// Returns the queue itself, which is therefore also a JMS Destination.
		return q;
	}

	@Override
	public int getDeliveryMode() throws JMSException {
		// Getters throw instead of returning defaults, since the producer keeps no such settings.
		throw unsupported();
	}

	@Override
	public boolean getDisableMessageID() throws JMSException {
		throw unsupported();
	}

	@Override
	public boolean getDisableMessageTimestamp() throws JMSException {
		throw unsupported();
	}

	@Override
	public int getPriority() throws JMSException {
		throw unsupported();
	}

	@Override
	public long getTimeToLive() throws JMSException {
		throw unsupported();
	}

	@Override
	public long getDeliveryDelay() throws JMSException {
		throw unsupported();
	}

	@Override
	public void setDeliveryMode( int deliveryMode ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void setDisableMessageID( boolean value ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void setDisableMessageTimestamp( boolean value ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void setPriority( int priority ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void setTimeToLive( long timeToLive ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void setDeliveryDelay( long deliveryDelay ) throws JMSException {
		throw unsupported();
	}

	/**
	 * Releases nothing and leaves the queue as it is.
	 */
	@Override
	public void close() {
	}
}
