/*
 * Covers two paths of index work. The first writes a journal file for the background index queue,
 * sends two ChangeIndexTask messages through a JMS session, acknowledges one, then opens a new
 * JournalQueue on the same name and checks that only the unacknowledged task comes back with its
 * tenant, alias and force flag. The second starts Javalin with the ApiIndexController routes,
 * posts to the changes route, drains both background queues by calling each task, then patches one
 * change spec and checks every document in the alias.
 */
package com.telsalix.search.indexer;

import static com.telsalix.search.TestSupport.K;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.telsalix.elastic.standin.ElasticStandIn;
import com.telsalix.search.JavalinFilters;
import com.telsalix.search.Main;
import com.telsalix.search.Task;
import com.telsalix.search.TestSupport;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.controller.ApiIndexController;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.IndexHelper;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.journal.jms.JournalConnectionFactory;
import com.telsalix.search.indexer.journal.jms.JournalQueue;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.search.Hit;

import io.javalin.Javalin;

import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queued index tasks: journal replay after a restart, the index routes indexing changes into the Elasticsearch stand-in. */
class IndexTaskTest {

    @TempDir
    static Path dir;
    private static HttpServer es;
    private static final Tenant TENANT = new Tenant("default");

    @BeforeAll
    static void setUp() throws Exception {
        es = ElasticStandIn.start(0);
        // Indexes everything, with index name ix and content indexing on; the alias checked below
        // is alias-ix.
        TestSupport.config(dir, es.getAddress().getPort(), "", TestSupport.INDEX_ALL + K + "index.name=ix\n" + K + "index.content=true\n");
    }

    @AfterAll
    static void tearDown() {
        es.stop(0);
    }

    @Test
    void unacknowledgedTaskIsReplayedAfterRestart() throws Exception {
        PerforceAlias alias = new PerforceAlias(TENANT, QueueID.BG_INDEX_QUEUE);
        Session session = new JournalConnectionFactory().createConnection().createSession();
        JournalQueue before = new JournalQueue(QueueID.BG_INDEX_QUEUE.getName(), 10);
        // an unknown entry type and an entry cut short are dropped; the lines after them are still replayed
        Files.writeString(dir.resolve("jnl/BackgroundIndexQueue.jnl"), "+q:1:e30=\n+c:40:eyJpbmRleCI6\n");
        MessageProducer producer = session.createProducer(before);
        // Change 41 is sent with force true and change 42 with force false; toData gives each
        // task's message text.
        producer.send(session.createTextMessage(new ChangeIndexTask(TENANT, alias, 41, true).toData()));
        producer.send(session.createTextMessage(new ChangeIndexTask(TENANT, alias, 42, false).toData()));
        // Only the first message is received and acknowledged, leaving 42 pending.
        session.createConsumer(before).receiveNoWait().acknowledge(); // c:41 done

        // A second queue object on the same name acts as the restarted service; startJnl replays
        // the journal into it.
        JournalQueue after = new JournalQueue(QueueID.BG_INDEX_QUEUE.getName(), 10);
        after.startJnl();
        // The single pending entry is rebuilt as a ChangeIndexTask; the null second poll shows
        // that c:41 and the two bad lines were not replayed.
        ChangeIndexTask task = (ChangeIndexTask) after.poll();
        assertNull(after.poll());
        assertEquals("c:42", task.getID());
        assertFalse(task.isForce());
        assertEquals(TENANT, task.getTenant());
        // The alias and queue are restored from the task data: index ix gives alias-ix.
        assertEquals("alias-ix", task.getIndex().getIndex());
        assertEquals(QueueID.BG_INDEX_QUEUE, task.getIndex().getQueueID());
    }

    @Test
    void indexRoutesIndexAllChangesAndPatchTheDescription() throws Exception {
        ElasticRestClient.refresh(TENANT);
        IndexHelper.create(TENANT);
        // Main's private setReady is called through reflection to mark the service ready before
        // any request is sent.
        Method ready = Main.class.getDeclaredMethod("setReady", boolean.class);
        ready.setAccessible(true);
        ready.invoke(null, true);
        // Only the exception filters and index routes are installed, on a free port.
        Javalin app = Javalin.create(cfg -> {
            JavalinFilters.exceptions(cfg);
            cfg.routes.apiBuilder(ApiIndexController::routes);
        }).start("127.0.0.1", 0);
        String url = "http://127.0.0.1:" + app.port() + "/api/v1/index/";
        HttpClient http = HttpClient.newHttpClient();
        // An empty JSON body to the changes route; the response reports size 5, one for each
        // change queued.
        HttpResponse<String> posted = http.send(HttpRequest.newBuilder(URI.create(url + "changes")).header("X-Auth-Token", "tok")
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(posted.body().contains("\"size\":5"), posted.body());
        for (QueueID id : List.of(QueueID.BG_INDEX_QUEUE, QueueID.BG_FILE_INDEX_QUEUE)) {
            // BG_INDEX_QUEUE is drained before BG_FILE_INDEX_QUEUE, so file tasks queued while the
            // first queue's tasks run are picked up by the second loop; each task is acknowledged
            // only after call returns.
            for (Task task; (task = id.getQueue().poll()) != null; id.getQueue().acknowledge(task)) {
                task.call();
            }
        }
        ElasticsearchClient es = ElasticRestClient.getEsClient(TENANT);
        // change-2's description is overwritten so the PATCH below has to restore it from the
        // spec.
        es.update(u -> u.index("alias-ix").id("change-2").doc(Map.of("description", "stale")), ObjectNode.class);
        HttpResponse<String> patched = http.send(HttpRequest.newBuilder(URI.create(url + "change/spec/2")).header("X-Auth-Token", "tok")
                .method("PATCH", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // The server is stopped before the assertions, so a failing assertion doesn't leave it
        // running.
        app.stop();
        assertEquals(200, patched.statusCode(), patched.body());
        Map<String, ObjectNode> docs = es.search(s -> s.index("alias-ix").size(50), ObjectNode.class).hits().hits()
                .stream().collect(Collectors.toMap(Hit::id, Hit::source));
        // 5 changes plus 7 revisions stored as both asset and content documents: 5 + 7 + 7 = 19.
        assertEquals(19, docs.size(), docs.keySet().toString()); // 5 changes, 7 revisions as asset and content
        assertTrue(docs.get("content-//depot/main/docs/readme.txt#1").get("content").asText().contains("pineapple"));
        // Only revision 3, the newest, is head; its action is delete.
        assertEquals("[false, false, true]", List.of(1, 2, 3).stream()
                .map(r -> docs.get("asset-//depot/main/docs/readme.txt#" + r).get("head").asBoolean()).toList().toString());
        assertEquals("delete", docs.get("asset-//depot/main/docs/readme.txt#3").get("action").asText());
        assertTrue(docs.get("change-3").get("restricted").asBoolean());
        ObjectNode change = docs.get("change-2");
        // Description and change number are joined so one assertion checks both.
        assertEquals("Add notes, update the readme.\n|2", change.get("description").asText() + "|" + change.get("change"));
    }
}
