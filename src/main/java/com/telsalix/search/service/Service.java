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

    /**
     * Runs the action, trying up to 3 times with 1 s between tries.
     */
    public static <T> T retry(Callable<T> action) throws HSUnavailableException {
        return retry(action, 3, 1000L);
    }

    /**
     * Runs the action until it succeeds, at most {@code retries} times (at least once), waiting
     * {@code delayMs} between tries.
     *
     * @return the action's result
     * @throws HSUnavailableException wrapping the last failure, or if interrupted while waiting
     */
    public static <T> T retry(Callable<T> action, int retries, long delayMs) throws HSUnavailableException {
        // Attempts count from 1, so a retries value of 1, 0 or below means a single call. With 3
        // and 1000 ms that is up to 3 calls and 2 s of waiting.
        for (int attempt = 1; ; attempt++) {
            try {
                return action.call();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt(); // the sleep below then ends the retries
                }
                // On the last attempt an HSUnavailableException is rethrown unchanged; any other
                // failure is wrapped with the original as its cause.
                if (attempt >= retries) {
                    throw e instanceof HSUnavailableException u ? u
                            : (HSUnavailableException) new HSUnavailableException(e).initCause(e);
                }
                // Logged only for failures that will be retried.
                LOGGER.warn("Attempt {}/{} failed, retrying in {} ms: {}", attempt, retries, delayMs, e.getLocalizedMessage());
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // Restore the flag. Callers then see HSUnavailableException, not
                // InterruptedException.
                Thread.currentThread().interrupt();
                throw new HSUnavailableException(e);
            }
        }
    }
}
