package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.exception.HSException;

import jakarta.jms.CompletionListener;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.TextMessage;

import java.io.IOException;

/**
 * Local journal driver-based implementation of JMS MessageProducer, not intended for general use.
 * Sending rebuilds the task from the message text and adds it to the queue, which journals it first.
 */
class JournalMessageProducer implements MessageProducer {

	private final JournalQueue q;

	public JournalMessageProducer( JournalQueue destination ) {
		q = destination;
	}

	@Override
	public void send( Message message ) throws JMSException {
		if ( !( message instanceof TextMessage text ) )
			throw new HSJMSException( "JournalMessageProducer only sends TextMessages." );
		try {
			q.add( DefaultTask.fromMessage( text ) );
		} catch ( IOException | HSException e ) {
			throw new HSJMSException( q + ": " + e.getLocalizedMessage() );
		}
	}

	@Override
	public void send( Message message, int deliveryMode, int priority, long timeToLive ) throws JMSException {
		send( message );
	}

	@Override
	public void send( Destination destination, Message message ) throws JMSException {
		throw new UnsupportedOperationException( "JournalMessageProducer only sends to " + q );
	}

	@Override
	public void send( Destination destination, Message message, int deliveryMode, int priority, long timeToLive )
			throws JMSException {
		throw new UnsupportedOperationException( "JournalMessageProducer only sends to " + q );
	}

	@Override
	public void send( Message message, CompletionListener listener ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support asynchronous sends." );
	}

	@Override
	public void send( Message message, int deliveryMode, int priority, long timeToLive,
			CompletionListener listener ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support asynchronous sends." );
	}

	@Override
	public void send( Destination destination, Message message, CompletionListener listener ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support asynchronous sends." );
	}

	@Override
	public void send( Destination destination, Message message, int deliveryMode, int priority, long timeToLive,
			CompletionListener listener ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support asynchronous sends." );
	}

	@Override
	public Destination getDestination() throws JMSException {
		return q;
	}

	/**
	 * Tasks are journaled before they are queued.
	 */
	@Override
	public int getDeliveryMode() throws JMSException {
		return DeliveryMode.PERSISTENT;
	}

	@Override
	public boolean getDisableMessageID() throws JMSException {
		return false;
	}

	@Override
	public boolean getDisableMessageTimestamp() throws JMSException {
		return false;
	}

	@Override
	public int getPriority() throws JMSException {
		return Message.DEFAULT_PRIORITY;
	}

	@Override
	public long getTimeToLive() throws JMSException {
		return Message.DEFAULT_TIME_TO_LIVE;
	}

	@Override
	public long getDeliveryDelay() throws JMSException {
		return Message.DEFAULT_DELIVERY_DELAY;
	}

	@Override
	public void setDeliveryMode( int deliveryMode ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support setting the delivery mode." );
	}

	@Override
	public void setDisableMessageID( boolean value ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support disabling message IDs." );
	}

	@Override
	public void setDisableMessageTimestamp( boolean value ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support disabling timestamps." );
	}

	@Override
	public void setPriority( int priority ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support priorities." );
	}

	@Override
	public void setTimeToLive( long timeToLive ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support time to live." );
	}

	@Override
	public void setDeliveryDelay( long deliveryDelay ) throws JMSException {
		throw new HSJMSException( "JournalMessageProducer does not support delivery delays." );
	}

	@Override
	public void close() throws JMSException {
	}
}
