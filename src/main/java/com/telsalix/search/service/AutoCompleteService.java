package com.telsalix.search.service;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleteUpdaterRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Start gate: populates every tenant's DSL autocomplete terms from Elasticsearch, then schedules
 * their hourly refresh.
 */
public class AutoCompleteService {

    /**
     * Also used as the initial delay, so the first refresh comes an hour after the gate.
     */
    private static final long REFRESH_MINUTES = 60;

    /**
     * Blocks until the autocomplete terms of every tenant are populated.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public static void waitFor() throws InterruptedException {
        // the terms are shared by all tenants: each populate fills them from every tenant
        PerforceAuthService.gate("Autocomplete", tenant -> AutoCompleteTerms.populateAll(
                SystemConfigurations.getTenantList().toArray(new Tenant[0])));
        // Scheduled only after the gate returns. With a fixed delay on one thread, runs never
        // overlap and each starts an hour after the previous one finished.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new AutoCompleteUpdaterRunnable(),
                REFRESH_MINUTES, REFRESH_MINUTES, TimeUnit.MINUTES);
    }
}
