package com.telsalix.search.dsl.autofill;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompleteUpdaterRunnable implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteUpdaterRunnable.class);

    @Override
    public void run() {
        try {
            Set<Tenant> tenants = SystemConfigurations.getTenantList();
            for ( Tenant tenant : tenants) {
                LOGGER.info("CRON: Updating DSL cache...");
                AutoCompleteTerms.populateAll(tenant);
                LOGGER.info("CRON: Finished updating DSL cache.");
            }
        }
        catch ( Exception e)
        {
            LOGGER.error("Unable to populate DSL autocomplete: "+e.getLocalizedMessage(),e);
        }
    }

}
