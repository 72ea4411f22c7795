package com.telsalix.search;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.controller.LoggingController;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.LogFileModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;
import org.apache.commons.io.input.TailerListenerAdapter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tail log used for the web client
 *
 */
public class LogTail {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogTail.class);

    /**
     * One instance at a time. start() creates it and reload() replaces it; every static accessor
     * below needs it set.
     */
    private static LogTail INSTANCE;
    /**
     * Replaced on each construction, so reload() drops the lines collected so far.
     */
    public static Queue<String> buffer;
    private final Thread tailThread;
    private Tailer tailer;
    private File log;

    private LogTail() {
        // This default is kept unless the root logger has an appender named "RollingFile" of type
        // RollingFileAppender. If several match, the last one wins.
        String logLocation = "log/p4search.log";

        // If we're using the log4j2 config we must match the filename in the RollingAppender
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Map<String, Appender> logMap = context.getRootLogger().getAppenders();

        for (Map.Entry<String, Appender> entry : logMap.entrySet()) {
            Appender appender = entry.getValue();
            if ("RollingFile".equals(appender.getName())) {
                if (appender instanceof RollingFileAppender) {
                    RollingFileAppender fileAppender = (RollingFileAppender) appender;
                    LOGGER.info("... found RollingFile Logger: " + fileAppender.getFileName());
                    logLocation = fileAppender.getFileName();
                }
            }
        }

        buffer = new ConcurrentLinkedQueue<>();

        log = new File(logLocation);
        TailerListener listener = new LogListener();
        this.tailThread = new Thread(() -> {
            LOGGER.debug("Starting logging thread...");
            // open log file and add to live queue
            this.tailer = new Tailer(this.log, listener, 500, true);
            // Blocks until the tailer is stopped, then the thread ends.
            this.tailer.run();
            LOGGER.debug("Logging thread stopped.");
        });
        this.tailThread.start();
    }

    public static synchronized void start() {
        if (INSTANCE == null) {
            INSTANCE = new LogTail();
        }
    }

    /**
     * Restart and reload eg when logging properties have changed
     */
    public static void reload() {
        // tailer is assigned on the tail thread, so a stop is issued only once that thread has set
        // it.
        if (INSTANCE != null && INSTANCE.tailer != null) {
            INSTANCE.tailer.stop();
        }
        INSTANCE = new LogTail();
    }

    public static class LogListener extends TailerListenerAdapter {

        @Override
        public void handle(String line) {
            // Each LogTail has its own listener, so this lock orders only that listener's lines.
            // The steps run in order: add, trim the oldest lines down to the live log limit,
            // broadcast.
            synchronized (this) {
                buffer.add(line);
                // The limit is read for every line, so a changed limit applies at once. A limit of
                // 0 empties the buffer, but the line is still broadcast.
                while (buffer.size() > SystemConfigurations.service().getLiveLogLimit()) {
                    buffer.poll();
                }
                LoggingController.broadcast(line);
            }
        }
    }

    /**
     * @return a List of LogFileModel for the files in the log directory
     * @throws IOException
     */
    public static List<LogFileModel> listLogFiles() throws IOException {
        File logDir = INSTANCE.log.getParentFile();
        List<LogFileModel> list = new ArrayList<>();
        File[] dir = logDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable, which yields an empty
        // list.
        if (dir == null) {
            return list;
        }
        for (File f : dir) {
            list.add(new LogFileModel(f));
        }
        return list;
    }

    /**
     * Ensure to normalize the log file is within the log directory
     *
     * @param logfileName the name of the file without the path
     * @return the File object to the file name
     * @throws HSRequestException    bad file request
     * @throws HSNotFoundException   no such file found
     */
    public static File findLogFile(String logfileName) throws HSRequestException, HSNotFoundException {
        File parentDir = INSTANCE.log.getParentFile();
        File logFile = new File(parentDir, logfileName);

        // Ensure the download path is within the log directory
        if (!logFile.toPath().normalize().startsWith(parentDir.toPath())) {
            throw new HSRequestException("Unable to normalise path: " + logfileName);
        }
        if (!logFile.exists()) {
            throw new HSNotFoundException("Log file not found: " + logfileName);
        }
        return logFile;
    }

    /**
     * @return the current P4Search log
     */
    public static File getLog() {
        return INSTANCE.log;
    }
}
