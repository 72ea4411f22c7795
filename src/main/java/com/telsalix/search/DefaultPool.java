package com.telsalix.search;

import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.uploader.UploadTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixed-size thread pool running tasks, keeping the stats of the running and the completed tasks.
 */
public class DefaultPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPool.class);

    private final int threads;
    private final Map<Task, IndexStats> running = new ConcurrentHashMap<>();
    private final List<IndexStats> completed = new CopyOnWriteArrayList<>();
    private ExecutorService executor;

    public DefaultPool(int threads) {
        this.threads = threads;
    }

    public synchronized void submit(UploadTask task) {
        LOGGER.info("Submitting task: " + task.getID());
        executor.execute(() -> {
            IndexStats started = new IndexStats(task, IndexStats.STATE.STARTED);
            running.put(task, started);
            try {
                IndexStats result = task.call();
                if (result != null) {
                    completed.add(result);
                }
            } catch (Exception e) {
                LOGGER.error("Task failed: " + task.getID(), e);
                IndexStats failed = new IndexStats(task, IndexStats.STATE.FAILED);
                failed.stop(started.getTime());
                completed.add(failed);
            } finally {
                running.remove(task);
            }
        });
    }

    /**
     * Shuts the current threads down (interrupting running tasks) and starts a new pool.
     */
    public synchronized void reset() {
        if (executor != null) {
            executor.shutdownNow();
        }
        running.clear();
        completed.clear();
        executor = Executors.newFixedThreadPool(threads);
    }

    public List<IndexStats> getRunningStatus() {
        return List.copyOf(running.values());
    }

    public List<IndexStats> getCompleted() {
        return List.copyOf(completed);
    }
}
