package com.telsalix.search.indexer.journal.jms;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionConsumer;
import jakarta.jms.ConnectionMetaData;
import jakarta.jms.Destination;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.ServerSessionPool;
import jakarta.jms.Session;
import jakarta.jms.Topic;

/**
 * On-disk journal-based implementation of JMS Connection. The queues live in this process, so there
 * is nothing to open, start or stop; only {@link #createSession()} is supported.
 */
public class JournalConnection implements Connection {

	private static JMSException unsupported() {
		return new HSJMSException( "JournalConnection only supports createSession()." );
	}

	@Override
	public Session createSession() throws JMSException {
		return new JournalSession();
	}

	@Override
	public Session createSession( boolean transacted, int acknowledgeMode ) throws JMSException {
		throw unsupported();
	}

	@Override
	public Session createSession( int sessionMode ) throws JMSException {
		throw unsupported();
	}

	@Override
	public String getClientID() throws JMSException {
		throw unsupported();
	}

	@Override
	public void setClientID( String clientID ) throws JMSException {
		throw unsupported();
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		throw unsupported();
	}

	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		throw unsupported();
	}

	@Override
	public void setExceptionListener( ExceptionListener listener ) throws JMSException {
		throw unsupported();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void close() {
	}

	@Override
	public ConnectionConsumer createConnectionConsumer( Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw unsupported();
	}

	@Override
	public ConnectionConsumer createSharedConnectionConsumer( Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw unsupported();
	}

	@Override
	public ConnectionConsumer createDurableConnectionConsumer( Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw unsupported();
	}

	@Override
	public ConnectionConsumer createSharedDurableConnectionConsumer( Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw unsupported();
	}
}
