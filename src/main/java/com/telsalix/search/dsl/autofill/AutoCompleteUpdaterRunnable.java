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
            LOGGER.info("CRON: Updating DSL cache...");
            // one populate for all tenants: the cache is shared, a populate per tenant would keep only the last
            AutoCompleteTerms.populateAll(tenants.toArray(new Tenant[0]));
            LOGGER.info("CRON: Finished updating DSL cache.");
        }
        catch ( Exception e)
        {
            LOGGER.error("Unable to populate DSL autocomplete: "+e.getLocalizedMessage(),e);
        }
    }

}
