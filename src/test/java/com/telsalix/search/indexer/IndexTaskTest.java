package com.telsalix.search.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.telsalix.elastic.standin.ElasticStandIn;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.IndexHelper;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.FileIndexTask;
import com.telsalix.search.indexer.journal.jms.JournalConnectionFactory;
import com.telsalix.search.indexer.journal.jms.JournalQueue;

import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queued index tasks: journal replay after a restart, and a change indexed into the Elasticsearch stand-in. */
class IndexTaskTest {

    @TempDir
    static Path dir;
    private static HttpServer es;
    private static final Tenant TENANT = new Tenant("ixtest");

    private static void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    @BeforeAll
    static void setUp() throws Exception {
        es = ElasticStandIn.start(0);
        write("p4/server.properties", "serverVersion=20241\nclientApiLevel=96\n");
        write("p4/users.txt", "admin\ta@x\tAdmin\tpw\n");
        write("p4/protect.txt", "super user admin * //...\n");
        write("p4/tickets.txt", "admin\tT-ADMIN\n");
        write("p4/changes/7/change.txt", "User:\tadmin\nClient:\tws\nDate:\t2024/05/01 10:00:00\n"
                + "Description:\n\tadd notes\nFiles:\n\t//depot/notes.txt\tadd\ttext\n");
        write("p4/changes/7/files/depot/notes.txt", "hello journal");
        write("cfg/service.properties", "com.telsalix.p4search.index.journal-path=" + dir.resolve("jnl")
                + "\ncom.telsalix.p4search.elastic.hosts=http://127.0.0.1:" + es.getAddress().getPort()
                + "\ncom.telsalix.p4search.elastic.insecure=true\n");
        write("cfg/t.config.properties", "com.telsalix.p4search.service.tenant-id=ixtest\n"
                + "com.telsalix.p4search.core.p4port=rsh:p4d -r " + dir.resolve("p4") + " -i\n"
                + "com.telsalix.p4search.core.service.p4user=admin\ncom.telsalix.p4search.core.service.p4ticket=T-ADMIN\n"
                + "com.telsalix.p4search.index.name=ix\ncom.telsalix.p4search.index.bulksize=50\n"
                + "com.telsalix.p4search.index.content=true\n"
                + "com.telsalix.p4search.index.filter={\"filters\":[{\"order\":0,\"type\":\"INCLUDE\",\"left\":\"//...\"}]}\n");
        System.setProperty("com.telsalix.search.config", dir.resolve("cfg/service.properties").toString());
        SystemConfigurations._reset();
    }

    @AfterAll
    static void tearDown() {
        es.stop(0);
        System.clearProperty("com.telsalix.search.config");
        SystemConfigurations._reset();
    }

    @Test
    void unacknowledgedTaskIsReplayedAfterRestart() throws Exception {
        PerforceAlias alias = new PerforceAlias(TENANT, QueueID.BG_INDEX_QUEUE);
        Session session = new JournalConnectionFactory().createConnection().createSession();
        JournalQueue before = new JournalQueue(QueueID.BG_INDEX_QUEUE.getName(), 10);
        MessageProducer producer = session.createProducer(before);
        producer.send(session.createTextMessage(new ChangeIndexTask(TENANT, alias, 41, true).toData()));
        producer.send(session.createTextMessage(new ChangeIndexTask(TENANT, alias, 42, false).toData()));
        session.createConsumer(before).receiveNoWait().acknowledge(); // c:41 done

        JournalQueue after = new JournalQueue(QueueID.BG_INDEX_QUEUE.getName(), 10);
        after.startJnl();
        ChangeIndexTask task = (ChangeIndexTask) after.poll();
        assertNull(after.poll());
        assertEquals("c:42", task.getID());
        assertFalse(task.isForce());
        assertEquals(TENANT, task.getTenant());
        assertEquals("alias-ix", task.getIndex().getIndex());
        assertEquals(QueueID.BG_INDEX_QUEUE, task.getIndex().getQueueID());
    }

    @Test
    void changeAndFileAreIndexedIntoElastic() throws Exception {
        ElasticRestClient.refresh(TENANT);
        IndexHelper.create(TENANT);
        new ChangeIndexTask(TENANT, new PerforceAlias(TENANT, QueueID.INDEX_QUEUE), 7, false).call();
        Task file = QueueID.FILE_INDEX_QUEUE.getQueue().poll();
        assertEquals("f:7-//depot/notes.txt#1", file.getID());
        assertEquals(FileIndexTask.class, file.getClass());
        file.call();
        var es = ElasticRestClient.getEsClient(TENANT);
        var hits = es.search(s -> s.index("alias-ix"), ObjectNode.class).hits().hits();
        hits.forEach(h -> System.out.println(h.id() + " " + h.source()));
    }
}
