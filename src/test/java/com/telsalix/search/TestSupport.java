package com.telsalix.search;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.changes.ChangeIndexTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/** Shared test fixture: the sample tenant's configuration over a copy of the sample Perforce data (stubs/). */
public final class TestSupport {

    /** Prefix of every configuration key. */
    public static final String K = "com.telsalix.p4search.";
    /** Tenant lines: bulk requests of 50 documents, every depot path indexed. */
    public static final String INDEX_ALL = K + "index.bulksize=50\n" + K
            + "index.filter={\"filters\":[{\"order\":0,\"type\":\"INCLUDE\",\"left\":\"//...\"}]}\n";

    private TestSupport() {
    }

    /**
     * Copies stubs/p4data (without its run-time state) to {@code dir/p4}, with alice's ticket T-ALICE, and writes {@code dir/cfg}: service.properties
     * (X-Auth-Token "tok", journal in {@code dir/jnl}, Elasticsearch on 127.0.0.1:esPort, the sample truststore) and
     * default.config.properties (tenant "default", service user bruno); then makes it the process's configuration.
     *
     * @param service extra service.properties lines
     * @param tenant  extra default.config.properties lines
     * @return the configuration directory
     */
    public static Path config(Path dir, int esPort, String service, String tenant) throws Exception {
        // The run-time "state" directory is left out, so each test starts from the sample data and
        // not from keys an earlier run wrote. p4/state/keys.properties is where Perforce keys end
        // up.
        FileUtils.copyDirectory(new File("stubs/p4data"), dir.resolve("p4").toFile(), f -> !f.getName().equals("state"));
        // APPEND adds alice's ticket after the sample's own tickets, so stubs/p4data must already
        // contain tickets.txt.
        Files.writeString(dir.resolve("p4/tickets.txt"), "alice\tT-ALICE\n", StandardOpenOption.APPEND);
        // copyFile creates dir/cfg as the parent of the truststore. It must run before the
        // property files below are written into that directory.
        FileUtils.copyFile(new File("stubs/config/truststore.jks"), dir.resolve("cfg/trust.jks").toFile());
        Path cfg = dir.resolve("cfg");
        Files.writeString(cfg.resolve("service.properties"), K + "service.token=tok\n" + K + "index.journal-path="
                + dir.resolve("jnl") + "\n" + K + "elastic.hosts=http://127.0.0.1:" + esPort + "\n" + K
                + "service.truststore=" + cfg.resolve("trust.jks") + "\n" + K + "service.trustpass=changeit\n" + service);
        Files.writeString(cfg.resolve("default.config.properties"), K + "service.tenant-id=default\n" + K
                + "core.p4port=rsh:p4d -r " + dir.resolve("p4") + " -i\n" + K + "core.service.p4user=bruno\n" + K
                + "core.service.p4ticket=TICKET-BRUNO-SAMPLE\n" + tenant);
        // The service file path is taken from this system property. _reset drops what an earlier
        // test class loaded, so the next read uses this directory.
        System.setProperty("com.telsalix.search.config", cfg.resolve("service.properties").toString());
        SystemConfigurations._reset();
        return cfg;
    }

    /**
     * Indexes the given changes of tenant "default" as the index queue runs them, then the file tasks each queues.
     *
     * @return the ids of the file tasks run
     */
    public static List<String> index(int... changes) throws Exception {
        Tenant tenant = new Tenant("default");
        List<String> files = new ArrayList<>();
        for (int change : changes) {
            new ChangeIndexTask(tenant, new PerforceAlias(tenant, QueueID.INDEX_QUEUE), change, false).call();
            // The file queue is drained after each change, so one change's file tasks run before
            // the next change is indexed. An id is added only after its call returns without
            // throwing.
            for (Task file; (file = QueueID.FILE_INDEX_QUEUE.getQueue().poll()) != null; files.add(file.getID())) {
                file.call();
            }
        }
        return files;
    }
}
