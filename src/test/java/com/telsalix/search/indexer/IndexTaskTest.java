package com.telsalix.search.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.telsalix.elastic.standin.ElasticStandIn;
import com.telsalix.search.DefaultPool;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.IndexHelper;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.FileIndexTask;
import com.telsalix.search.indexer.journal.jms.JournalConnectionFactory;
import com.telsalix.search.indexer.journal.jms.JournalQueue;
import com.telsalix.search.uploader.UploadTask;

import co.elastic.clients.elasticsearch.core.search.Hit;

import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queued index tasks: journal replay after a restart, a change indexed into the Elasticsearch stand-in, the pool. */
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
        Map<String, ObjectNode> docs = ElasticRestClient.getEsClient(TENANT).search(s -> s.index("alias-ix"),
                ObjectNode.class).hits().hits().stream().collect(Collectors.toMap(Hit::id, Hit::source));
        assertEquals(Set.of("change-7", "asset-//depot/notes.txt#1", "content-//depot/notes.txt#1"), docs.keySet());
        assertEquals("add notes\n", docs.get("change-7").get("description").asText());
        assertEquals("hello journal\n", docs.get("content-//depot/notes.txt#1").get("content").asText());
    }

    @Test
    void poolRecordsFailedTaskUntilReset() throws Exception {
        DefaultPool pool = new DefaultPool(1);
        pool.reset();
        Future<IndexStats> run = pool.submit(new FailingUpload());
        assertThrows(ExecutionException.class, run::get);
        assertEquals(IndexStats.STATE.FAILED, pool.getCompleted().get(0).getState());
        assertEquals(List.of(), pool.getRunningStatus());
        pool.reset();
        assertEquals(List.of(), pool.getCompleted());
    }

    private static class FailingUpload extends DefaultTask implements UploadTask {
        FailingUpload() {
            super(TENANT, "//depot/a.wav#1");
        }

        @Override
        public void createService() {
        }

        @Override
        public IndexStats callTask() throws Exception {
            throw new HSException("upload failed");
        }
    }
}
