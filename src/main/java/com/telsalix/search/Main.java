package com.telsalix.search;

import com.telsalix.p4java.Metadata;
import com.telsalix.search.configuration.P4SearchConfiguration;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.controller.InstallController;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSForbidden;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.journal.JournalDrain;
import com.telsalix.search.indexer.journal.jms.JournalConnectionFactory;
import com.telsalix.search.indexer.journal.jms.QueueWorker;
import com.telsalix.search.security.Authorisation;
import com.telsalix.search.security.NonceMiddleware;
import com.telsalix.search.security.Role;
import com.telsalix.search.service.AutoCompleteService;
import com.telsalix.search.service.DetectService;
import com.telsalix.search.service.ElasticService;
import com.telsalix.search.service.PerforceAuthService;
import com.telsalix.search.service.PerforceService;

import io.javalin.Javalin;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaConfigException;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point to the P4Search application
 *
 */
public class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * Passed to Banner.decode for the startup banner line.
     */
    private static final String MAGIC = "fUzbDcBACPp3CgdowkImdv8pKuD9NUcMPhAiBz0gu7T8gfeYDk6FhGresf5jN0Zt/rMj/d5lq6nztf9QVihdkUyEYjSdFAfujOBVkCxrLT1tUbsDIu/4AA==";

    private static boolean ready = false;
    private static ConnectionFactory connectionFactory;

    /**
     * Lazily created connection factory
     *
     * @return the connection factory
     */
    public static ConnectionFactory getConnectionFactory() {
        // Not synchronized. main() assigns a new factory before draining, replacing any factory
        // created here earlier.
        if (connectionFactory == null) {
            connectionFactory = new JournalConnectionFactory();
        }
        return connectionFactory;
    }

    /**
     * JournalDrain has finished and P4Search is ready for processing
     *
     * @return true if JournalDrain has finished
     */
    public static synchronized boolean isReady() {
        return ready;
    }

    private static synchronized void setReady(boolean ready) {
        Main.ready = ready;
    }

    /**
     * Entry point to P4Search
     *
     * @param args command line arguments
     * @throws InterruptedException   app was interrupted
     * @throws HSException            any known error
     * @throws IOException            I/O error
     */
    public static void main(String[] args) throws InterruptedException, HSException, IOException {
        // Logging and configuration must load before any other step reads SystemConfigurations;
        // any failure exits with -1.
        try {
            P4SearchConfiguration.defaultLog4J();
            SystemConfigurations.getInstance();
        } catch (Exception e) {
            LOGGER.error("Configuration error", e);
            LOGGER.warn("Terminating");
            System.exit(-1);
        }

        // Wait for the PerforceAuthService to start
        PerforceAuthService.waitFor();

        // Hook into the Log4J2 logger and start tailing the P4Search log file
        LogTail.start();

        LOGGER.info("P4Search build version: " + SystemConfigurations.getBuildVersion());
        LOGGER.info("P4Java build version: " + Metadata.getP4JVersionString());
        LOGGER.info("JDK version: " + System.getProperty("java.version"));

        List<String> jdkModules = ModuleLayer.boot().modules()
                .stream()
                .map(Module::getName)
                .toList();
        LOGGER.info("JDK modules: " + jdkModules.size());
        for (String m : jdkModules) {
            LOGGER.debug("... module: " + m);
        }

        TikaConfig config = TikaConfig.getDefaultConfig();
        String version = new Tika(config).toString();
        LOGGER.info("Tika version: " + version);

        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        LOGGER.info("Tika media types: " + registry.getTypes().size());
        for (MediaType type : registry.getTypes()) {
            LOGGER.debug("... media: " + type);
        }

        // Tika's default parser is a CompositeParser; any other parser type would throw here and
        // abort startup.
        CompositeParser parser = (CompositeParser) config.getParser();
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        LOGGER.info("Tika CompositeParser types: " + parsers.size());
        for (MediaType type : parsers) {
            LOGGER.debug("... parser: " + type);
        }

        // A missing Tesseract or ImageMagick is only logged, and startup continues.
        try {
            // Check the tesseract exec
            LOGGER.info("Tesseract installed: " + TesseractStatus.hasTesseract());
            // Check ImageMagick
            LOGGER.info("ImageMagick installed: " + TesseractStatus.hasImageMagick());
        } catch (TikaConfigException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            // DO NOT TERMINATE
        }

        LOGGER.info("Starting Javalin...");
        LOGGER.info("... Global rate limit: " + SystemConfigurations.service().getGlobalRateLimit());
        LOGGER.info("... Login rate limit: " + SystemConfigurations.service().getLoginRateLimit());

        final String host = SystemConfigurations.service().getHost();
        final int port = SystemConfigurations.service().getP4searchPort();
        try {
            Javalin javalin = Javalin.create(cfg -> {
                JavalinSetup.config(cfg);
                JavalinFilters.responses(cfg);
                JavalinFilters.swagger(cfg);
                JavalinFilters.exceptions(cfg);
                // Routes without roles are public. Otherwise a missing role gives 401 for
                // anonymous users and 403 for others. The nonce handler runs only after the role
                // check passes.
                cfg.routes.beforeMatched(ctx -> {
                    // If the route does not have any roles then we do not check them!
                    // but those that do have roles we check to ensure the allowed role exists
                    if (ctx.routeRoles().isEmpty()) {
                        return;
                    }
                    Role userRole = Authorisation.getUserRole(ctx);
                    if (!ctx.routeRoles().contains(userRole)) {
                        if (Role.ANONYMOUS == userRole) {
                            throw new HSUnauthorized("Unauthorized");
                        } else {
                            throw new HSForbidden("Forbidden");
                        }
                    }
                    // Middleware
                    NonceMiddleware.nonceHandler(ctx, userRole);
                });
                // websocket upgrades do not pass beforeMatched: check their route roles here
                cfg.routes.wsBeforeUpgrade(ctx -> {
                    // On a role mismatch the upgrade always fails with 401, even for a signed-in
                    // user, and no nonce handling is done.
                    if (!ctx.routeRoles().isEmpty() && !ctx.routeRoles().contains(Authorisation.getUserRole(ctx))) {
                        throw new HSUnauthorized("Unauthorized");
                    }
                });
            });
            // HTTP is served from here on, before the backend waits below finish; isReady()
            // reports when they have.
            javalin.start(host, port);
        } catch (Exception e) {
            LOGGER.error("Javalin failed to start!");
            LOGGER.error(e.getLocalizedMessage(), e);
            // Exits with 1 when configuring or binding Javalin fails.
            System.exit(1);
        }

        PerforceService.waitFor();

        // ElasticServer must be ready before starting the worker threads
        ElasticService.waitFor();

        AutoCompleteService.waitFor();

        // Ensure the install controller is working
        InstallController.waitFor();

        // detect that the other services are alive
        DetectService.waitFor();

        // Start the journal position of each queue
        for (QueueID q : QueueID.values()) {
            // Each queue's journal position must be started before the drain publishes to it.
            DefaultQueue queue = q.getQueue();
            queue.startJnl();
        }

        // A new factory is shared by the drain and every worker, and held in a final local for use
        // below.
        connectionFactory = new JournalConnectionFactory();
        final ConnectionFactory factory = connectionFactory;

        // Check for journal updates and publish to the appropriate queue
        JournalDrain.drain(factory);

        String protocol = SystemConfigurations.service().getProtocol();
        String url = protocol + "://" + host + ":" + port;

        LOGGER.info(Banner.decode(MAGIC) + SystemConfigurations.getBuildVersion() + "\n\n" +
                "       " + url);

        // Set after the drain has run and before any worker starts.
        setReady(true);
        // start a foreground and a background worker per pool thread and wait on them
        final int threadCount = SystemConfigurations.service().getIndexThreadPool();
        List<Thread> workers = new ArrayList<>();
        for (int i = 0; i < threadCount; i++) {
            startWorker(factory, QueueID.FILE_INDEX_QUEUE.getName(),
                QueueID.INDEX_QUEUE.getName(), true, i, workers);
            startWorker(factory, QueueID.BG_FILE_INDEX_QUEUE.getName(),
                QueueID.BG_INDEX_QUEUE.getName(), false, i, workers);
        }
        // Workers are daemon threads, so these joins are what keep main() waiting on them.
        for (Thread t : workers) {
            t.join();
        }
    }

    /**
     * Polling daemon thread.
     * <p>
     * One consumer is created per thread, running a QueueWorker on its own JMS session.
     * The process exits if the worker cannot be started.
     *
     * @param factory         to make the JMS connection
     * @param fileQueueName   queue to fetch from
     * @param changeQueueName queue to place completed tasks
     * @param foreground      true when going into the main index, false when placing on background index
     * @param index           thread for logging and debugging
     * @param workers         List of daemon threads
     */
    private static void startWorker(ConnectionFactory factory, String fileQueueName, String changeQueueName,
                                    boolean foreground, int index, List<Thread> workers) {
        try {
            // Each worker gets its own connection and session, because a JMS session must not be
            // shared between threads.
            Connection conn = factory.createConnection();
            Session session = conn.createSession();
            QueueWorker worker = new QueueWorker(session, fileQueueName, changeQueueName, foreground);
            String prefix = foreground ? "fg" : "bg";
            Thread t = new Thread(worker, "p4s-worker-" + prefix + "-" + index);
            t.setDaemon(true); // not a foreground thread
            t.start(); // runs the JMS worker to pull tasks continuously
            workers.add(t);
        } catch (JMSException e) {
            // Any JMS failure ends the whole process, even when other workers are already running.
            LOGGER.error("Failed to start QueueWorker", e);
            // fatal
            System.exit(1);
        }
    }
}
