package com.telsalix.search.indexer.journal.jms;

import jakarta.jms.JMSException;

/**
 * A non-specific exception subclass of JMSException that can be thrown by any method
 * in the HS JMS classes. It does not impose any Failover or Retry behavior.
 */
class HSJMSException extends JMSException {

	/**
	 * Construct an HSJMSException with a specified reason.
	 *
	 * @param regarding
	 *            -- A short description of what triggered the exception.
	 */
	public HSJMSException( String regarding ) {
		// Every message carries this prefix, so new HSJMSException("closed") reads "Exception
		// thrown while communicating with local journal: closed".
		super( "Exception thrown while communicating with local journal: "
				+ regarding );
	}
}
