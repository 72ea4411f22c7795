/*
 * Base for named in-memory task queues whose tasks are mirrored in a Journal. add writes a task to
 * the journal and then to a bounded LinkedBlockingQueue; poll moves a task into pendingTasks, and
 * acknowledge removes it from the journal and the pending list, so a task stays journaled from add
 * until it is acknowledged. requeuePending sends polled but unacknowledged tasks back through add.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.Task;
import com.telsalix.search.indexer.journal.Journal;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class DefaultQueue implements Queue, Destination {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultQueue.class);
    private final String name;
    private final LinkedBlockingQueue<Task> queue;
    // Journal
    private final Journal jnl;
    /**
     * Tasks handed out by poll and not yet acknowledged; a copy-on-write list, so the snapshot in
     * requeuePending iterates over a fixed copy.
     */
    private final CopyOnWriteArrayList<Task> pendingTasks = new CopyOnWriteArrayList<>();

    protected DefaultQueue(String name, int capacity) {
        this.name = name;
        queue = new LinkedBlockingQueue<>(capacity);
        jnl = new Journal(this);
    }

    public void startJnl() {
        jnl.start();
    }

    public Journal getJnl() {
        return jnl;
    }

    public boolean add(Task task) throws IOException {
        LOGGER.debug(name + " Adding: " + task.getID());
        // The task reaches the journal before the in-memory queue; LinkedBlockingQueue.add throws
        // IllegalStateException when the queue is at capacity.
        jnl.add(task);
        return queue.add(task);
    }

    public Task poll() {
        Task task = queue.poll();
        if (task != null) {
            LOGGER.debug(name + " Polling: " + task.getID());
            pendingTasks.add(task);
        }
        return task;
    }

    public void acknowledge(Task task) throws IOException {
        LOGGER.debug(name + " Acknowledging: " + task.getID());
        jnl.remove(task);
        pendingTasks.remove(task);
    }

    public void requeuePending() throws IOException {
        List<Task> toRequeue = new ArrayList<>(pendingTasks);
        // Pending entries are removed before re-adding, because add journals and enqueues them
        // again and a later poll marks them pending anew.
        pendingTasks.removeAll(toRequeue);
        for (Task task : toRequeue) {
            LOGGER.info(name + " Requeuing pending: " + task.getID());
            add(task);
        }
    }

    public void clear() throws IOException {
        LOGGER.debug(name + " Clearing...");
        // Empties the in-memory queue and the journal; pendingTasks keeps its entries.
        queue.clear();
        jnl.clear();
    }

    public void clearRotatedJournal() throws IOException {
        LOGGER.debug("Clearing tmp journal...");
        jnl.clearRotatedJournal();
    }

    public List<Task> list() {
        LOGGER.debug(name + " Listing all tasks...");
        // Returns a snapshot in queue order; toList gives an unmodifiable list, so callers cannot
        // change the queue through it.
        return queue.stream().toList();
    }

    public boolean hasTasks() {
        return !queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }

    public void status() {
        LOGGER.info(name + ": " + queue.size());
    }

    public String getName() {
        return name;
    }

    @Override
    public String getQueueName() throws JMSException {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
