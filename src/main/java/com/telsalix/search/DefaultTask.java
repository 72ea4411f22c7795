package com.telsalix.search;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.journal.JnlDateAdapter;
import com.telsalix.search.indexer.journal.JnlEntry;

import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the queued tasks: holds the tenant and task ID, tracks the task's progress as IndexStats
 * and converts the task to and from the JSON carried by JMS messages and the journal.
 */
public abstract class DefaultTask implements Task {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTask.class);
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new JnlDateAdapter()).create();

    private final Tenant tenant;
    private final String id;
    private transient IndexStats stats;

    protected DefaultTask(Tenant tenant, String id) {
        this.tenant = tenant;
        this.id = id;
    }

    /**
     * Rebuilds a task from a message text (the task's JSON), with the subclass named by the ID's type
     * letter, the same way a journal replay does.
     *
     * @param message text message holding {@link #toData()}
     * @return the task
     * @throws JMSException if the text cannot be read
     * @throws HSException  if the JSON is not a known task
     */
    public static Task fromMessage(TextMessage message) throws JMSException, HSException {
        String json = message.getText();
        String taskID = JsonParser.parseString(json).getAsJsonObject().get("id").getAsString();
        String data = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        DefaultQueue queue = message.getJMSDestination() instanceof DefaultQueue q ? q : null;
        return new JnlEntry("+" + taskID + ":" + data, queue).getTask();
    }

    @Override
    public IndexStats call() throws Exception {
        update(IndexStats.STATE.STARTED);
        try {
            return callTask();
        } catch (Exception e) {
            update(IndexStats.STATE.FAILED);
            throw e;
        }
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public Tenant getTenant() {
        return tenant;
    }

    @Override
    public String toData() {
        return GSON.toJson(this);
    }

    /**
     * Checks that Elasticsearch answers before the task writes to it; recreates the client if not.
     *
     * @throws HSException if Elasticsearch is still unreachable
     */
    protected void checkResource() throws HSException {
        if (!ElasticRestClient.isUp(tenant)) {
            LOGGER.warn("Elastic is down, reconnecting for task " + id);
            ElasticRestClient.refresh(tenant);
        }
    }

    /**
     * Records a new state of this task; the duration is the time since the previous state.
     *
     * @param state new state
     * @return the stats for the new state
     */
    protected IndexStats update(IndexStats.STATE state) {
        IndexStats next = new IndexStats(this, state);
        if (stats != null) {
            next.stop(stats.getTime());
        }
        stats = next;
        LOGGER.debug("Task " + next);
        return next;
    }
}
