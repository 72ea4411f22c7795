/*
 * Hands out journal connections through the classic JMS connection-factory calls and turns away
 * the simplified JMSContext API. Both createConnection overloads build the same kind of connection
 * with no arguments. All four createContext overloads return nothing and throw
 * UnsupportedOperationException, so callers that use contexts get an unchecked error rather than a
 * JMSException.
 */
package com.telsalix.search.indexer.journal.jms;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;

import java.io.Serializable;

/**
 * On-disk Journal-based implementation of JMS ConnectionFactory
 */
public class JournalConnectionFactory implements ConnectionFactory,
		Serializable {

	/**
	 * @see jakarta.jms.ConnectionFactory#createConnection()
	 */
	@Override
	public Connection createConnection() throws JMSException {
		return new JournalConnection();
	}

	/**
	 * @see jakarta.jms.ConnectionFactory#createConnection(java.lang.String, java.lang.String)
	 */
	@Override
	public Connection createConnection( String userName, String password )
			throws JMSException {
		// The user name and password are neither passed on nor checked, so this gives the same
		// result as the no-argument overload.
		return new JournalConnection();
	}

	/**
	 * @see jakarta.jms.ConnectionFactory#createContext()
	 */
	@Override
	public JMSContext createContext() {
		// createContext declares no checked exception, so the refusal has to be unchecked rather
		// than an HSJMSException.
		throw new UnsupportedOperationException(
				"JournalConnectionFactory does not support JMSContext." );
	}

	/**
	 * @see jakarta.jms.ConnectionFactory#createContext(java.lang.String, java.lang.String)
	 */
	@Override
	public JMSContext createContext( String userName, String password ) {
		throw new UnsupportedOperationException(
				"JournalConnectionFactory does not support JMSContext." );
	}

	/**
	 * @see jakarta.jms.ConnectionFactory#createContext(java.lang.String, java.lang.String, int)
	 */
	@Override
	public JMSContext createContext( String userName, String password,
			int sessionMode ) {
		throw new UnsupportedOperationException(
				"JournalConnectionFactory does not support JMSContext." );
	}

	/**
	 * @see jakarta.jms.ConnectionFactory#createContext(int)
	 */
	@Override
	public JMSContext createContext( int sessionMode ) {
		throw new UnsupportedOperationException(
				"JournalConnectionFactory does not support JMSContext." );
	}
}
