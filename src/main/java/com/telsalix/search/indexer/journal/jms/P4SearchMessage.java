package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.Task;
import com.telsalix.search.indexer.DefaultQueue;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.IOException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * Abstract base class for HS JMS Messages
 */
abstract class P4SearchMessage implements Message {

	/**
	 * An identifier for this message: the task's ID, or a random UUID when there is no task.
	 */
	private final String messageID;

	/**
	 * The Task contained by this message (acting as its body)
	 */
	private final Task task;

	/**
	 * The time at which this message was created.
	 */
	private final long timestamp;

	/**
	 * The Destination to which this message is/was sent.
	 */
	private final Destination queue;

	/**
	 * The time (in milliseconds UTC) at which this message might be expected to expire.
	 */
	private long expiration;

	/**
	 * The time (in milliseconds UTC) at which this message is scheduled to arrive. Currently unused.
	 */
	private long deliveryTime;

	/**
	 * The priority of this messages. Currently unused.
	 */
	private int priority;

	/**
	 * Create a message wrapping a Task for sending or delivery.
	 *
	 * @param task
	 *            -- The Task to use as this message's body, or null
	 * @param queue
	 *            -- The Destination of this message
	 * @throws HSJMSException
	 */
	public P4SearchMessage( Task task, Destination queue )
			throws HSJMSException {
		// Expiration, delivery time and priority start at 0. For expiration, 0 is the JMS value
		// for a message that never expires.
		expiration = 0;
		deliveryTime = 0;
		priority = 0;
		// A message for a task reuses the task's ID, so two messages built for the same task share
		// an ID. Only task-less messages get a random UUID.
		messageID = (task != null) ? task.getID(): UUID.randomUUID().toString();
		this.task = task;
		// The timestamp is taken at construction. JournalMessageConsumer builds a new message on
		// every receive, so for a received message this is the poll time, not the send time.
		timestamp = System.currentTimeMillis();
		// queue may be null, as for messages from JournalSession.createTextMessage;
		// getJMSDestination then returns null and acknowledge does nothing.
		this.queue = queue;
	}

	/**
	 * Get the Task contained by this message
	 */
	public Task getTask() {
		// May be null when the message was built from text alone.
		return task;
	}

	/**
	 * Get the unique identifier of this message
	 */
	@Override
	public String getJMSMessageID() throws JMSException {
		// Fixed at construction; setJMSMessageID refuses to change it.
		return messageID;
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSMessageID( String id ) throws JMSException {
		// Refused because the ID is derived from the task's own ID.
		throw new HSJMSException(
				"JournalMessage does not support setting the JMSMessageID." );
	}

	/**
	 * Gets the time at which this message was created
	 */
	@Override
	public long getJMSTimestamp() throws JMSException {
		return timestamp;
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSTimestamp( long timestamp ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setting the JMSTimestamp." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		// Correlation IDs are unsupported in both string and byte forms, so request/reply matching
		// cannot rest on these messages.
		throw new HSJMSException(
				"JournalMessage does not support JMSCorrelationIDAsBytes." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSCorrelationIDAsBytes( byte[] correlationID ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support JMSCorrelationIDAsBytes." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSCorrelationID( String correlationID ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setting the JMSCorrelationID." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public String getJMSCorrelationID() throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getting the JMSCorrelationID." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public Destination getJMSReplyTo() throws JMSException {
		// Without reply-to, a consumer has no destination to answer on; any reply path must be
		// arranged outside these messages.
		throw new HSJMSException(
				"JournalMessage does not support JMSReplyTo." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSReplyTo( Destination replyTo ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support JMSReplyTo." );
	}

	/**
	 * Gets the Destination of this message. In this case, the queue to which this message was/is being sent.
	 */
	@Override
	public Destination getJMSDestination() throws JMSException {
		// Returns the queue given at construction; setJMSDestination refuses to change it.
		return queue;
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSDestination( Destination destination )
			throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support JMSDestination." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public int getJMSDeliveryMode() throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support JMSDeliveryMode." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSDeliveryMode( int deliveryMode ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support JMSDeliveryMode." );
	}

	/**
	 * Redelivery is not tracked by this provider, so this is always false.
	 */
	@Override
	public boolean getJMSRedelivered() throws JMSException {
		// Stays false even for a task that requeuePending returned to its queue and that was then
		// received again.
		return false;
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSRedelivered( boolean redelivered ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support JMSRedelivered." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setJMSType( String type ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setting the JMSType." );
	}

	/**
	 * Gets the expiration time of the message as understood by the client.
	 */
	@Override
	public long getJMSExpiration() throws JMSException {
		return expiration;
	}

	/**
	 * Sets the expiration time of the message as understood by the client.
	 */
	@Override
	public void setJMSExpiration( long expiration ) throws JMSException {
		// Stored only; nothing in this class drops or refuses a message past its expiration.
		this.expiration = expiration;
	}

	/**
	 * Gets the stored delivery time. Currently unused.
	 */
	@Override
	public long getJMSDeliveryTime() throws JMSException {
		return deliveryTime;
	}

	/**
	 * Stores the delivery time. Currently unused.
	 */
	@Override
	public void setJMSDeliveryTime( long deliveryTime ) throws JMSException {
		this.deliveryTime = deliveryTime;
	}

	/**
	 * Gets the stored priority. Currently unused.
	 */
	@Override
	public int getJMSPriority() throws JMSException {
		return priority;
	}

	/**
	 * Stores the priority. Currently unused.
	 */
	@Override
	public void setJMSPriority( int priority ) throws JMSException {
		this.priority = priority;
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void clearProperties() throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support clearProperties." );
	}

	/**
	 * Message properties are not supported by this provider, so no property will ever exist.
	 */
	@Override
	public boolean propertyExists( String name ) throws JMSException {
		// This always answers false while every typed property getter throws, so callers should
		// test propertyExists before reading a property.
		return false;
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public boolean getBooleanProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getBooleanProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public byte getByteProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getByteProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public short getShortProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getShortProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public int getIntProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getIntProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public long getLongProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getLongProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public float getFloatProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getFloatProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public double getDoubleProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getDoubleProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public String getStringProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getStringProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public Object getObjectProperty( String name ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getObjectProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public Enumeration getPropertyNames() throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support getPropertyNames." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setBooleanProperty( String name, boolean value )
			throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setBooleanProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setByteProperty( String name, byte value ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setByteProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setShortProperty( String name, short value )
			throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setShortProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setIntProperty( String name, int value ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setIntProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setLongProperty( String name, long value ) throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setLongProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setFloatProperty( String name, float value )
			throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setFloatProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setDoubleProperty( String name, double value )
			throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setDoubleProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setStringProperty( String name, String value )
			throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setStringProperty." );
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void setObjectProperty( String name, Object value )
			throws JMSException {
		throw new HSJMSException(
				"JournalMessage does not support setObjectProperty." );
	}

	/**
	 * Acknowledge believed-successful processing of the Task in this message.
	 *
	 * @throws JMSException if exceptional condition arises while trying to acknowledge.
	 */
	@Override
	public void acknowledge() throws JMSException {
		// Only a message whose destination is a DefaultQueue gets acknowledged. For any other
		// destination, or a null one, this call silently does nothing.
		if (queue instanceof DefaultQueue dq) {
			try {
				// The queue is told which task finished, not which message ID.
				dq.acknowledge(task);
			} catch (IOException e) {
				// An IOException from the queue surfaces as a plain JMSException with the same
				// message.
				throw new JMSException(e.getLocalizedMessage());
			}			
		}
	}

	/**
	 * Not supported by this provider
	 */
	@Override
	public void clearBody() throws JMSException {
		// Subclasses that hold a body override this; the base message has no body to clear.
		throw new HSJMSException( "JournalMessage does not support clearBody." );
	}

	/**
	 * @see jakarta.jms.Message#getBody(java.lang.Class)
	 */
	@Override
	public <T> T getBody( Class<T> c ) throws JMSException {
		// The base message exposes no body; subclasses override this to return their text or task.
		return null;
	}

	/**
	 * @see jakarta.jms.Message#isBodyAssignableTo(java.lang.Class)
	 */
	@Override
	public boolean isBodyAssignableTo( Class c ) throws JMSException {
		// Matches getBody returning null: the base message reports no class as assignable.
		return false;
	}

}
