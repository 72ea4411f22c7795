/*
 * Builds the parts of the journal JMS driver and refuses everything else. Queues are found by
 * parsing a name into a QueueID. Producers, consumers and browsers are made only for JournalQueue
 * destinations, and text messages are made from a raw string with no task. Transactions, topics,
 * durable or shared subscriptions, selectors, listeners, temporary destinations and every other
 * message type throw HSJMSException. The session keeps no state of its own, so commit, close and
 * run do nothing and each create call returns a new object.
 */
package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.QueueID;

import jakarta.jms.BytesMessage;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TemporaryTopic;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;
import jakarta.jms.TopicSubscriber;

import java.io.Serializable;

/**
 * Session for the local journal JMS driver
 *
 */
class JournalSession implements Session {

	/**
	 * Not supported by this provider
	 *
	 * @see jakarta.jms.Session#createBytesMessage()
	 */
	@Override
	public BytesMessage createBytesMessage() throws JMSException {
		// HSJMSException puts a fixed note about the local journal in front of this text, so the
		// text here only needs to name the refused feature.
		throw new HSJMSException( "JournalSession does not support BytesMessages." );
	}

	/**
	 * Not supported by this provider
	 *
	 * @see jakarta.jms.Session#createMapMessage()
	 */
	@Override
	public MapMessage createMapMessage() throws JMSException {
		throw new HSJMSException( "JournalSession does not support MapMessages." );
	}

	/**
	 * Not supported by this provider
	 *
	 * @see jakarta.jms.Session#createMessage()
	 */
	@Override
	public Message createMessage() throws JMSException {
		// Text is the only supported body, because received messages carry a task's data as their
		// text.
		throw new HSJMSException( "JournalSession does not support empty Messages." );
	}

	/**
	 * Not supported by this provider
	 *
	 * @see jakarta.jms.Session#createObjectMessage()
	 */
	@Override
	public ObjectMessage createObjectMessage() throws JMSException {
		throw new HSJMSException( "JournalSession does not support empty ObjectMessages." );
	}

	/**
	 * Not supported by this provider
	 *
	 * @see jakarta.jms.Session#createObjectMessage(java.io.Serializable)
	 */
	@Override
	public ObjectMessage createObjectMessage( Serializable object )
			throws JMSException {
		throw new HSJMSException( "JournalSession does not support ObjectMessages." );
	}

	/**
	 * Not supported by this provider
	 *
	 * @see jakarta.jms.Session#createStreamMessage()
	 */
	@Override
	public StreamMessage createStreamMessage() throws JMSException {
		throw new HSJMSException( "JournalSession does not support StreamMessages." );
	}

	/**
	 * @see jakarta.jms.Session#createTextMessage()
	 */
	@Override
	public TextMessage createTextMessage() throws JMSException {
		// An empty TextMessage is refused even though TextMessage is the supported kind, so the
		// body must be given at creation through the one-argument overload.
		throw new HSJMSException( "JournalSession does not support empty TextMessages." );
	}

	/**
	 * @see jakarta.jms.Session#createTextMessage(java.lang.String)
	 */
	@Override
	public TextMessage createTextMessage( String text ) throws JMSException {
		// The message has no task and no destination. Its ID is therefore a random UUID,
		// acknowledge does nothing because the destination is not a DefaultQueue, and its access
		// mode is left unset, so setText still works.
		return new P4SearchTextMessage(text);
	}

	/**
	 * @see jakarta.jms.Session#getTransacted()
	 */
	@Override
	public boolean getTransacted() throws JMSException {
		// Work is never grouped into transactions, which is why commit is empty and rollback
		// throws.
		return false;
	}

	/**
	 * @see jakarta.jms.Session#getAcknowledgeMode()
	 */
	@Override
	public int getAcknowledgeMode() throws JMSException {
		// Under client acknowledgement a task is acknowledged to its queue only when acknowledge()
		// is called on its message. QueueWorker does that after each task, whether the task
		// succeeded or failed.
		return CLIENT_ACKNOWLEDGE;
	}

	/**
	 * @see jakarta.jms.Session#commit()
	 */
	@Override
	public void commit() throws JMSException {
	}

	/**
	 * @see jakarta.jms.Session#rollback()
	 */
	@Override
	public void rollback() throws JMSException {
		// Throwing instead of doing nothing tells a caller that messages already sent cannot be
		// withdrawn.
		throw new HSJMSException( "JournalSession commits to disk immediately, so rollback is not supported." );
	}

	/**
	 * @see jakarta.jms.Session#close()
	 */
	@Override
	public void close() throws JMSException {
	}

	/**
	 * @see jakarta.jms.Session#recover()
	 */
	@Override
	public void recover() throws JMSException {
		// The only way this driver puts pending tasks back on a queue is closing the consumer,
		// which calls requeuePending.
		throw new HSJMSException( "JournalSession commits to disk immediately, so recover is not supported." );
	}

	/**
	 * @see jakarta.jms.Session#getMessageListener()
	 */
	@Override
	public MessageListener getMessageListener() throws JMSException {
		throw new HSJMSException( "JournalSession does not support MessageListeners." );
	}

	/**
	 * @see jakarta.jms.Session#setMessageListener(jakarta.jms.MessageListener)
	 */
	@Override
	public void setMessageListener( MessageListener listener ) throws JMSException {
		// With no listeners, messages arrive only when a consumer is polled, as QueueWorker does
		// in its loop.
		throw new HSJMSException( "JournalSession does not support MessageListeners." );
	}

	/**
	 * @see jakarta.jms.Session#run()
	 */
	@Override
	public void run() {
	}

	/**
	 * @see jakarta.jms.Session#createProducer(jakarta.jms.Destination)
	 */
	@Override
	public MessageProducer createProducer( Destination destination )
			throws JMSException {
		// The pattern match both checks and casts. A null or a JournalDestination is not a
		// JournalQueue, so either one falls through to the exception.
		if (destination instanceof JournalQueue jq)
			return new JournalMessageProducer( jq );
		throw new HSJMSException( "JournalSession only supports JournalQueue destinations." );
	}

	/**
	 * @see jakarta.jms.Session#createConsumer(jakarta.jms.Destination)
	 */
	@Override
	public MessageConsumer createConsumer( Destination destination )
			throws JMSException {
		// Each call makes a new consumer over the same queue object, so closing any one of them
		// calls requeuePending on that shared queue.
		if (destination instanceof JournalQueue jq)
			return new JournalMessageConsumer( jq );
		throw new HSJMSException( "JournalSession only supports JournalQueue destinations." );
	}

	/**
	 * @see jakarta.jms.Session#createConsumer(jakarta.jms.Destination, java.lang.String)
	 */
	@Override
	public MessageConsumer createConsumer( Destination destination,
			String messageSelector ) throws JMSException {
		// Selectors are refused even when null or empty, so callers must use the one-argument
		// overload.
		throw new HSJMSException( "JournalSession does not support message selectors." );
	}

	/**
	 * @see jakarta.jms.Session#createConsumer(jakarta.jms.Destination, java.lang.String, boolean)
	 */
	@Override
	public MessageConsumer createConsumer( Destination destination,
			String messageSelector, boolean noLocal ) throws JMSException {
		throw new HSJMSException( "JournalSession does not support message selectors." );
	}

	@Override
	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName)
			throws JMSException {
		// Shared and durable consumers need topics, which this session never creates, so every
		// such overload throws.
		throw new HSJMSException("JournalSession does not support shared consumers.");
	}

	@Override
	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector)
			throws JMSException {
		throw new HSJMSException("JournalSession does not support shared consumers or message selectors.");
	}

	/**
	 * @see jakarta.jms.Session#createQueue(java.lang.String)
	 */
	@Override
	public Queue createQueue( String queueName ) throws JMSException {
		try {
			// This looks up the queue for the parsed name rather than creating one. Only an
			// HSRequestException from the lookup becomes "Unknown queue". A queue of another type
			// fails the cast with ClassCastException.
			return (JournalQueue)(QueueID.parse( queueName ).getQueue());
		} catch ( HSRequestException e ) {
			throw new HSJMSException("Unknown queue: " + queueName);
		}
	}

	/**
	 * @see jakarta.jms.Session#createTopic(java.lang.String)
	 */
	@Override
	public Topic createTopic( String topicName ) throws JMSException {
		// Only point-to-point queues exist in this driver.
		throw new HSJMSException( "JournalSession does not support Topics." );
	}

	/**
	 * @see jakarta.jms.Session#createDurableSubscriber(jakarta.jms.Topic, java.lang.String)
	 */
	@Override
	public TopicSubscriber createDurableSubscriber( Topic topic, String name )
			throws JMSException {
		throw new HSJMSException(
				"JournalSession does not support durable subscribers." );
	}

	/**
	 * @see jakarta.jms.Session#createDurableSubscriber(jakarta.jms.Topic, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public TopicSubscriber createDurableSubscriber( Topic topic, String name,
			String messageSelector, boolean noLocal ) throws JMSException {
		throw new HSJMSException(
				"JournalSession does not support durable subscribers or message selectors." );
	}

	@Override
	public MessageConsumer createDurableConsumer(Topic topic, String name)
			throws JMSException {
		throw new HSJMSException(
				"JournalSession does not support durable consumers." );
	}

	@Override
	public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector,
			boolean noLocal) throws JMSException {
		throw new HSJMSException(
				"JournalSession does not support durable consumers or message selectors." );
	}

	@Override
	public MessageConsumer createSharedDurableConsumer(Topic topic, String name)
			throws JMSException {
		throw new HSJMSException(
				"JournalSession does not support shared durable consumers." );
	}

	@Override
	public MessageConsumer createSharedDurableConsumer(Topic topic, String name,
			String messageSelector) throws JMSException {
		throw new HSJMSException(
				"JournalSession does not support shared durable consumers or message selectors." );
	}

	/**
	 * @see jakarta.jms.Session#createBrowser(jakarta.jms.Queue)
	 */
	@Override
	public QueueBrowser createBrowser( Queue queue ) throws JMSException {
		// Only a JournalQueue gets a browser, because JournalQueueBrowser reads the queue's list()
		// directly.
		if (queue instanceof JournalQueue jq) {
			return new JournalQueueBrowser( jq );
		}
		throw new HSJMSException( "JournalSession only supports JournalQueue destinations." );
	}

	/**
	 * @see jakarta.jms.Session#createBrowser(jakarta.jms.Queue, java.lang.String)
	 */
	@Override
	public QueueBrowser createBrowser( Queue queue, String messageSelector )
			throws JMSException {
		// Refused for any selector value, null included, like the selector overloads of
		// createConsumer.
		throw new HSJMSException(
				"JournalSession does not support QueueBrowsers with message selectors." );
	}

	/**
	 * @see jakarta.jms.Session#createTemporaryQueue()
	 */
	@Override
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		// Every destination must come from createQueue's lookup, so temporary destinations cannot
		// be made.
		throw new HSJMSException(
				"JournalSession does not support TemporaryQueues." );
	}

	/**
	 * @see jakarta.jms.Session#createTemporaryTopic()
	 */
	@Override
	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new HSJMSException(
				"JournalSession does not support TemporaryTopics." );
	}

	/**
	 * @see jakarta.jms.Session#unsubscribe(java.lang.String)
	 */
	@Override
	public void unsubscribe( String name ) throws JMSException {
		// No durable subscription can ever exist here, so there is never anything to unsubscribe.
		throw new HSJMSException(
				"JournalSession does not support durable subscriptions." );
	}
}
