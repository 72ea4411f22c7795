/*
 * Persists a queue's pending tasks in an append-only journal so they survive restarts. Each add
 * appends a "+" line and each remove a "-" line; replaying lines into an insertion-ordered map
 * keyed by entry id leaves only tasks never removed. Start and the hourly compaction first rename
 * the live file to a rotated file, then replay checkpoint and rotated files in that order; start
 * loads the result into the queue, compact writes it as a new checkpoint. Leftover rotated or
 * checkpoint backup files mark an interrupted run, which recover merges back.
 */
package com.telsalix.search.indexer.journal;

import com.telsalix.search.Task;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSJnlException;
import com.telsalix.search.indexer.DefaultQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Journal {
    private final static Logger LOGGER = LoggerFactory.getLogger(Journal.class);

    private final DefaultQueue queue;
    /**
     * Files in the configured directory named after the queue: live .jnl, rotated .jnl.tmp,
     * checkpoint .ckp and checkpoint backup .ckp.tmp.
     */
    private Path liveJnl;
    private Path rotatedJnl;
    private Path checkpointJnl;
    private Path checkpointTmp;
    /**
     * Removes appended since the last compaction; compact does nothing until this reaches the
     * configured threshold.
     */
    private long removeCnt = 0;

    public Journal(DefaultQueue queue) {
        this.queue = queue;
        try {
            String jnlPath = createJnlDir();
            liveJnl = new File(jnlPath, queue.getName() + ".jnl").toPath();
            rotatedJnl = new File(jnlPath, queue.getName() + ".jnl.tmp").toPath();
            checkpointJnl = new File(jnlPath, queue.getName() + ".ckp").toPath();
            checkpointTmp = new File(jnlPath, queue.getName() + ".ckp.tmp").toPath();
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            System.exit(1);
        }
        Runnable compactTask = this::compact;
        // Runs compact first one hour after construction, then one hour after each run finishes.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleWithFixedDelay(compactTask, 1, 1, TimeUnit.HOURS);
    }

    public void start() {
        LOGGER.info(queue.getName() + ": Starting journal...");
        try {
            // Startup aborts if a rotated or backup file is left over; recover handles that state.
            failCheck();
            rotateJnl();
            Map<String, Task> map = new LinkedHashMap<>();
            readJournal(checkpointJnl, map);
            readJournal(rotatedJnl, map);
            loadQueue(map);
            Files.deleteIfExists(checkpointJnl);
            Files.deleteIfExists(rotatedJnl);
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
            System.exit(1);
        }
        LOGGER.info(queue.getName() + ": Journal ready.");
    }

    /**
     * Synchronized with add and remove, so no line is appended to the live file while it is being
     * moved.
     */
    public synchronized void compact() {
        long jnlThreshold = SystemConfigurations.service().getJnlThreshold();
        if (removeCnt < jnlThreshold) {
            LOGGER.info(queue.getName() + ": Skipping compact task; journal below threshold: " + removeCnt);
            return;
        }
        LOGGER.info(queue.getName() + ": Starting compact task... (do not shutdown system).");
        LOGGER.info(queue.getName() + ": Journal remove count: " + removeCnt);
        try {
            failCheck();
            rotateJnl();
            // Reset after rotation, because removes counted so far now sit in the rotated file
            // being compacted.
            removeCnt = 0;
            Map<String, Task> map = new LinkedHashMap<>();
            readJournal(checkpointJnl, map);
            readJournal(rotatedJnl, map);
            // Unlike start, the checkpoint is kept and rewritten as the compacted set and the
            // queue is not reloaded.
            saveJournal(map);
            Files.deleteIfExists(rotatedJnl);
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
            System.exit(1);
        }
        LOGGER.info(queue.getName() + ": Compact task finished.");
    }

    /**
     * Later files override earlier ones and their deletes apply. add appends, so merged entries
     * follow any lines already in the live file; leftover files are then deleted and the tasks
     * loaded into the queue.
     */
    public void recover() {
        LOGGER.info(queue.getName() + ": Recovering journal... (do not shutdown system).");
        try {
            Map<String, Task> map = new LinkedHashMap<>();
            readJournal(checkpointTmp, map);
            readJournal(checkpointJnl, map);
            readJournal(rotatedJnl, map);
            saveJournal(map, liveJnl);
            Files.deleteIfExists(checkpointTmp);
            Files.deleteIfExists(checkpointJnl);
            Files.deleteIfExists(rotatedJnl);
            loadQueue(map);
            LOGGER.info(queue.getName() + ": Journal recovered.");
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * These files exist only between steps of start or compact, so finding one means a previous
     * run stopped midway.
     */
    private void failCheck() throws HSJnlException {
        if (Files.exists(rotatedJnl)) {
            throw new HSJnlException("Rotated journal file already exists: " + rotatedJnl.toAbsolutePath());
        }
        if (Files.exists(checkpointTmp)) {
            throw new HSJnlException("Tmp Checkpoint file already exists: " + checkpointTmp.toAbsolutePath());
        }
    }

    private String createJnlDir() throws IOException {
        String jnlPath = SystemConfigurations.service().getJnlPath();
        Path path = Path.of(jnlPath);
        if (!Files.exists(path)) {
            LOGGER.info("Creating JNL Dir: " + path.toAbsolutePath());
            Files.createDirectory(path);
        }
        return jnlPath;
    }

    private void rotateJnl() {
        if (!Files.exists(liveJnl)) {
            return;
        }
        try {
            LOGGER.info("Rotating journal: " + liveJnl + " -> " + rotatedJnl);
            // Files.move without options fails if the target exists, which failCheck rules out
            // beforehand; a missing live file simply skips rotation.
            Files.move(liveJnl, rotatedJnl);
        } catch (Exception e) {
            LOGGER.error("Aborting! " + e.getLocalizedMessage());
            System.exit(1);
        }
    }

    private void loadQueue(Map<String, Task> map) throws IOException {
        LOGGER.info("Adding " + map.entrySet().size() + " journal entries to: " + queue.getName());
        for (Map.Entry<String, Task> entry : map.entrySet()) {
            LOGGER.debug("Adding into queue: " + entry.getKey());
            queue.add(entry.getValue());
        }
    }

    /**
     * The old checkpoint is moved to the backup name first, since add appends rather than
     * overwrites; if writing fails the backup remains for recover, and it is deleted only after
     * the new checkpoint is written.
     */
    private void saveJournal(Map<String, Task> map) throws IOException {
        if (Files.exists(checkpointJnl)) {
            LOGGER.info("Backing up checkpoint: " + checkpointJnl + " -> " + checkpointTmp);
            Files.move(checkpointJnl, checkpointTmp);
        }
        saveJournal(map, checkpointJnl);
        if (Files.exists(checkpointTmp)) {
            LOGGER.info("Removing backup checkpoint: " + checkpointTmp);
            Files.delete(checkpointTmp);
        }
    }

    private void saveJournal(Map<String, Task> map, Path jnl) throws IOException {
        LOGGER.info("Saving " + map.entrySet().size() + " journal entries to: " + jnl.toAbsolutePath());
        for (Map.Entry<String, Task> entry : map.entrySet()) {
            add(entry.getValue(), jnl);
        }
    }

    /**
     * A missing file adds nothing; a malformed line is logged with its 1-based number and skipped,
     * so the replay continues.
     */
    private void readJournal(Path jnl, Map<String, Task> map) throws IOException {
        if (!Files.exists(jnl)) {
            return;
        }
        LOGGER.info("Reading journal: " + jnl.toAbsolutePath());
        String jnlString;
        int line = 1;
        try (BufferedReader br = new BufferedReader(new FileReader(jnl.toFile()))) {
            while ((jnlString = br.readLine()) != null) {
                try {
                    updateMap(map, jnlString);
                } catch (HSJnlException | RuntimeException e) {
                    LOGGER.error("Failed to parse jnl entry on line " + line, e);
                }
                line++;
            }
        }
    }

    /**
     * put on an existing key replaces the task but keeps its original position; a DELETE for an
     * unknown key does nothing.
     */
    private void updateMap(Map<String, Task> map, String jnlString) throws HSJnlException {
        JnlEntry jnlEntry = new JnlEntry(jnlString, queue);
        if (jnlEntry.getAction() == JnlAction.ADD) {
            LOGGER.debug("Adding journal entry: " + jnlEntry.getId());
            map.put(jnlEntry.getId(), jnlEntry.getTask());
        } else if (jnlEntry.getAction() == JnlAction.DELETE) {
            LOGGER.debug("Deleting journal entry: " + jnlEntry.getId());
            map.remove(jnlEntry.getId());
        }
    }

    public synchronized void add(Task task) throws IOException {
        add(task, liveJnl);
    }

    /**
     * Opens, appends one line and closes the file on each call, writing the "+id:Base64" form that
     * JnlEntry parses.
     */
    private void add(Task task, Path jnl) throws IOException {
        try (FileWriter fileWriter = new FileWriter(jnl.toFile(), true)) {
            byte[] data = task.toData().getBytes(StandardCharsets.UTF_8);
            String base64 = Base64.getEncoder().encodeToString(data);
            fileWriter.write("+" + task.getID() + ":" + base64 + "\n");
        }
    }

    public synchronized void remove(Task task) throws IOException {
        // Incremented before the write, so the count rises even if the write fails.
        removeCnt++;
        try (FileWriter fileWriter = new FileWriter(liveJnl.toFile(), true)) {
            fileWriter.write("-" + task.getID() + "\n");
        }
    }

    /**
     * Deletes only the live file; rotated and checkpoint files stay.
     */
    public synchronized void clear() throws IOException {
        Files.deleteIfExists(liveJnl);
    }

    public void clearRotatedJournal() throws IOException {
        Files.deleteIfExists(rotatedJnl);
    }
}
