package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.Task;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageNotWriteableException;
import jakarta.jms.TextMessage;

import java.nio.charset.StandardCharsets;

/**
 * Local journal driver implementation of JMS TextMessage, not intended for general use.
 *
 */
public class P4SearchTextMessage extends P4SearchMessage implements TextMessage {

	public static final String MESSAGE_TYPE = "text";

	/**
	 * Access mode
	 */
	JournalAccessMode accessMode;

	/**
	 * The String which represents the message body in serialized form.
	 */
	String text;

	/**
	 * Constructs a P4SearchTextMessage wrapping a Task, using the task's data as the text body.
	 *
	 * @param task
	 *            -- The Task carried by this message
	 * @param queue
	 *            -- The Destination of this message
	 * @throws HSJMSException
	 */
	public P4SearchTextMessage( Task task, Destination queue ) throws HSJMSException {
		super( task, queue );
		// Text and task are both set, so getBody can return either; the text is the task's
		// serialized data.
		text = task.toData();
	}
	
	P4SearchTextMessage( String text ) throws HSJMSException {
		super( null, null );
		// No task and no destination; see P4SearchMessage for what that means for the ID and for
		// acknowledge.
		this.text = text;
	}

	/**
	 * Gets the UTF-8 byte-array representation of the text body. For internal use only.
	 */
	protected byte[] serializeBody() throws JMSException {
		// A cleared body serializes to null, not to an empty array.
		if ( text == null )
			return null;
		return text.getBytes( StandardCharsets.UTF_8 );
	}

	/**
	 * Gets the JMS message type identifier supplied by the provider. In this case, a constant string "text".
	 */
	@Override
	public String getJMSType() throws JMSException {
		return MESSAGE_TYPE;
	}

	/**
	 * Clears the text of this message body. Client may re-use by setting a new text value.
	 */
	@Override
	public void clearBody() throws JMSException {
		text = null;
		accessMode = JournalAccessMode.ReadWrite;
	}

	/**
	 * @return the text if a String is requested, otherwise the Task if it matches the requested type, else null
	 */
	@Override
	public <T> T getBody( Class<T> c ) throws JMSException {
		// isAssignableFrom also accepts supertypes of String, so getBody(Object.class) returns the
		// text, not the task, whenever text is set.
		if ( ( text != null ) && ( c.isAssignableFrom( String.class ) ) ) {
			return c.cast( text );
		}
		// Reached after clearBody or whenever the text is null; the task then answers any matching
		// type.
		var task = getTask();
		if ( task != null && c.isInstance( task ) ) {
			return c.cast( task );
		}
		return null;
	}

	/**
	 * Get the String representation of this object
	 */
	@Override
	public String getText() throws JMSException {
		return text;
	}

	/**
	 * Set the text of this object
	 */
	@Override
	public void setText( String s ) throws JMSException {
		// accessMode starts null, which counts as writable; only ReadOnly blocks the change.
		if ( accessMode == JournalAccessMode.ReadOnly )
			throw new MessageNotWriteableException( "Message not writable." );
		text = s;
	}

}
