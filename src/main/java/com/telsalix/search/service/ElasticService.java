package com.telsalix.search.service;

import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.IndexHelper;
import com.telsalix.search.exception.HSElasticException;

/**
 * Start gate: waits until Elasticsearch answers, then creates or upgrades every tenant's ILM policy,
 * index template, first index and alias, and verifies the template mappings.
 */
public class ElasticService {

    /** State of the index creation and migration. */
    public enum Status { READY, IN_PROGRESS, FAILED }

    /**
     * Volatile, so a status set on one thread is seen by readers on other threads. It starts as
     * IN_PROGRESS.
     */
    private static volatile Status status = Status.IN_PROGRESS;

    /**
     * Blocks until the index of every tenant is ready.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public static void waitFor() throws InterruptedException {
        PerforceAuthService.gate("Elasticsearch", tenant -> {
            if (!ElasticRestClient.isUp(tenant)) {
                throw new HSElasticException("hs.noElastic^Unable to connect to Elasticsearch.");
            }
            // When create reports false, the existing setup is upgraded instead.
            if (!IndexHelper.create(tenant)) {
                IndexHelper.upgrade(tenant);
            }
            // Runs after either path. A throw here reruns the whole check, starting with the
            // connection test.
            IndexHelper.verifyTemplateMappings(tenant);
        });
    }

    public static Status getStatus() {
        return status;
    }

    public static void setStatus(Status status) {
        ElasticService.status = status;
    }
}
