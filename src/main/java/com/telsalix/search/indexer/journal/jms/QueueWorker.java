package com.telsalix.search.indexer.journal.jms;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.Task;
import com.telsalix.search.indexer.IndexProgress;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker thread that polls JMS queues and executes tasks. Supports priority:
 * polls the file queue first, then the change queue.
 */
public class QueueWorker implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueueWorker.class);

	private final MessageConsumer fileConsumer;
	private final MessageConsumer changeConsumer;
	private final boolean foreground;

	/**
	 * Creates a queue worker with priority-based polling.
	 *
	 * @param session the JMS session
	 * @param fileQueueName name of the priority queue
	 * @param changeQueueName name of the standard queue
	 * @param foreground whether this is an interactive session
	 */
	public QueueWorker(Session session, String fileQueueName, String changeQueueName, boolean foreground)
			throws JMSException {
		// Both consumers share the one session. createQueue throws here for a name it cannot
		// resolve.
		this.fileConsumer = session.createConsumer(session.createQueue(fileQueueName));
		this.changeConsumer = session.createConsumer(session.createQueue(changeQueueName));
		this.foreground = foreground;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Try priority queue first, then standard queue
				Message msg = fileConsumer.receiveNoWait();
				// The file queue is checked on every pass, so change messages are taken only when
				// no file message is waiting.
				if (msg == null) {
					msg = changeConsumer.receiveNoWait();
				}

				// When both queues are empty the loop sleeps 100 ms, so a newly arrived message
				// can wait up to that long.
				if (msg != null) {
					processMessage(msg);
				} else {
					// No messages available, brief sleep to avoid spinning
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// Restoring the interrupt flag ends the while loop on its next check.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// Any other failure is logged and the loop goes on, so one bad message does not
				// stop the worker.
				LOGGER.error("QueueWorker error processing task", e);
			}
		}
	}

	private void processMessage(Message msg) throws JMSException {
		Task task = extractTask(msg);
		if (task == null) {
			LOGGER.error("Failed to extract task from message: {}", msg.getJMSMessageID());
			// A message without a task returns here unacknowledged and is not counted as
			// completed.
			return;
		}

		try {
			task.call();
		} catch (Exception e) {
			LOGGER.error("Task failed: " + task.getID(), e);
		} finally {
			// Acknowledge the message regardless of success/failure
			try {
				msg.acknowledge();
			} catch (JMSException e) {
				LOGGER.error("Failed to acknowledge message: " + task.getID(), e);
			}
			// This is counted in finally, so failed tasks and failed acknowledgements also count
			// as completed.
			IndexProgress.recordCompleted(foreground);
		}
	}

	/**
	 * Extracts a Task from the JMS message.
	 */
	private Task extractTask(Message msg) {
		// Every journal message takes this branch, even one built from text alone, whose task is
		// null.
		if (msg instanceof P4SearchMessage p4Msg) {
			return p4Msg.getTask();
		}
		if (msg instanceof TextMessage textMsg) {
			// Deserialize task from the message text
			try {
				return DefaultTask.fromMessage(textMsg);
			} catch (Exception e) {
				LOGGER.error("Failed to deserialize task from TextMessage", e);
				return null;
			}
		}
		return null;
	}
}
