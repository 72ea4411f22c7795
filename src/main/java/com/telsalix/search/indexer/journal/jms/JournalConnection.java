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
 * is nothing to open, start or stop: every createSession returns the connection's one JournalSession.
 */
public class JournalConnection implements Connection {

	private final JournalSession session = new JournalSession();

	@Override
	public Session createSession( boolean transacted, int acknowledgeMode ) throws JMSException {
		return session;
	}

	@Override
	public Session createSession( int sessionMode ) throws JMSException {
		return session;
	}

	@Override
	public Session createSession() throws JMSException {
		return session;
	}

	@Override
	public String getClientID() throws JMSException {
		return null;
	}

	@Override
	public void setClientID( String clientID ) throws JMSException {
		throw new HSJMSException( "JournalConnection does not support client IDs." );
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		throw new HSJMSException( "JournalConnection does not support metadata." );
	}

	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		return null;
	}

	@Override
	public void setExceptionListener( ExceptionListener listener ) throws JMSException {
		throw new HSJMSException( "JournalConnection does not support ExceptionListeners." );
	}

	@Override
	public void start() throws JMSException {
	}

	@Override
	public void stop() throws JMSException {
	}

	@Override
	public void close() throws JMSException {
	}

	@Override
	public ConnectionConsumer createConnectionConsumer( Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw new HSJMSException( "JournalConnection does not support ConnectionConsumers." );
	}

	@Override
	public ConnectionConsumer createSharedConnectionConsumer( Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw new HSJMSException( "JournalConnection does not support ConnectionConsumers." );
	}

	@Override
	public ConnectionConsumer createDurableConnectionConsumer( Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw new HSJMSException( "JournalConnection does not support ConnectionConsumers." );
	}

	@Override
	public ConnectionConsumer createSharedDurableConnectionConsumer( Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages ) throws JMSException {
		throw new HSJMSException( "JournalConnection does not support ConnectionConsumers." );
	}
}
