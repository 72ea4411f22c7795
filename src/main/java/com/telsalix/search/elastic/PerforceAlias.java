/*
 * Stands for a tenant's alias, named "alias-" plus the configured index name, and publishes
 * indexing tasks as JMS text messages. Each instance holds one session with two producers: one for
 * its own queue and one for the matching file queue picked by fileQueueID. send and sendFile both
 * rebuild the session if it is missing, count the task in IndexProgress as foreground or
 * background, and then send it; sendFile also rewrites the task's queue ID to the file queue.
 */
package com.telsalix.search.elastic;

import com.telsalix.search.Main;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.IndexProgress;
import com.telsalix.search.indexer.QueueID;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.IOException;

import kong.unirest.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class PerforceAlias extends DefaultIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceAlias.class);

    private final QueueID queueID;
    /**
     * Session and producers are transient and can be null; ensureSession rebuilds all three
     * together from a new connection.
     */
    private transient Session session;
    private transient MessageProducer changeProducer;
    private transient MessageProducer fileProducer;

    public static final String ALIAS_PREFIX = "alias-";

    public PerforceAlias(Tenant tenant, QueueID queueID) throws  HSException, IOException, JMSException {
        super(ALIAS_PREFIX + SystemConfigurations.tenant(tenant).getIndex());
        
        this.queueID = queueID;
        Connection connection = Main.getConnectionFactory().createConnection();
        this.session = connection.createSession();
        this.changeProducer = this.session.createProducer(this.queueID.getQueue());
        this.fileProducer = this.session.createProducer(this.fileQueueID().getQueue());
    }

    public QueueID getQueueID() {
        return this.queueID;
    }

    // maps a change queue to its matching file queue
    private QueueID fileQueueID() {
        QueueID id;
        // INDEX_QUEUE maps to FILE_INDEX_QUEUE and BG_INDEX_QUEUE maps to BG_FILE_INDEX_QUEUE; any
        // other queue maps to itself, so its changes and files share one queue.
        switch(this.queueID) {
            case INDEX_QUEUE :
                id = QueueID.FILE_INDEX_QUEUE;
                break;
            case BG_INDEX_QUEUE :
                id = QueueID.BG_FILE_INDEX_QUEUE;
                break;
            default :
                id = this.queueID;
        }
        return id;
    }

    private void ensureSession() throws JMSException {
        // The check is on session alone, since the two producers are always created together with
        // it.
        if (this.session == null) {
            Connection connection = Main.getConnectionFactory().createConnection();
            this.session = connection.createSession();
            this.changeProducer = this.session.createProducer(this.queueID.getQueue());
            this.fileProducer = this.session.createProducer(this.fileQueueID().getQueue());
        }
    }

    public void send(Task task) throws JMSException {
        ensureSession();
        IndexProgress.recordQueued(isForeground());
        this.changeProducer.send(this.session.createTextMessage(task.toData()));
    }

    public void sendFile(Task task) throws JMSException {
        ensureSession();
        IndexProgress.recordQueued(isForeground());
        String data = withFileQueueID(task.toData());
        this.fileProducer.send(this.session.createTextMessage(data));
    }

    // rewrites the queue ID inside the task's "index" object to the file queue
    private String withFileQueueID(String data) {
        JSONObject jsonObj = new JSONObject(data);
        // Tasks without an "index" object are sent unchanged; otherwise a queueID of INDEX_QUEUE,
        // for example, becomes FILE_INDEX_QUEUE.
        if (!jsonObj.has("index")) {
            return data;
        }
        JSONObject indexObj = jsonObj.getJSONObject("index");
        indexObj.put("queueID", fileQueueID().name());
        jsonObj.put("index", indexObj);
        return jsonObj.toString();
    }

    private boolean isForeground() {
        // Only the two foreground queues count as foreground; the BG queues and any others are
        // counted as background.
        return this.queueID == QueueID.INDEX_QUEUE || this.queueID == QueueID.FILE_INDEX_QUEUE;
    }

    public DefaultQueue getQueue() throws HSRequestException {
        return getQueueID().getQueue();
    }

    public DefaultQueue getFileQueue() throws HSRequestException {
        return this.fileQueueID().getQueue();
    }
}
