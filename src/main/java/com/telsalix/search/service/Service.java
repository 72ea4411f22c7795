package com.telsalix.search.service;

import com.telsalix.search.exception.HSUnavailableException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries calls to services (Perforce, Elasticsearch, AI services) that may fail transiently.
 */
public class Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(Service.class);

    private static final int DEFAULT_TRIES = 3;
    private static final long DEFAULT_DELAY = 1000L;

    private Service() {
    }

    /**
     * Runs the action, trying up to 3 times with 1 s between tries.
     */
    public static <T> T retry(Callable<T> action) throws HSUnavailableException {
        return retry(action, DEFAULT_TRIES, DEFAULT_DELAY);
    }

    /**
     * Runs the action until it succeeds, at most {@code retries} times (at least once), waiting
     * {@code delayMs} between tries.
     *
     * @return the action's result
     * @throws HSUnavailableException wrapping the last failure, or if interrupted while waiting
     */
    public static <T> T retry(Callable<T> action, int retries, long delayMs) throws HSUnavailableException {
        for (int attempt = 1; ; attempt++) {
            try {
                return action.call();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt(); // the sleep below then ends the retries
                }
                if (attempt >= retries) {
                    if (e instanceof HSUnavailableException u) {
                        throw u;
                    }
                    HSUnavailableException u = new HSUnavailableException(e);
                    u.initCause(e);
                    throw u;
                }
                LOGGER.warn("Attempt {}/{} failed, retrying in {} ms: {}", attempt, retries, delayMs, e.getLocalizedMessage());
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new HSUnavailableException(e);
            }
        }
    }
}
