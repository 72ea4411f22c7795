package com.telsalix.search;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.indexer.IndexStats;

import java.util.concurrent.Callable;

/**
 * Adds an ID to the Callable object and converts the success/fail to a stats response
 */
public interface Task extends Callable<IndexStats> {
    /**
     * @return the ID for this task
     */
    String getID();

    /**
     * @return the tenant for this task
     */
    public Tenant getTenant();

    /**
     * @return the stats for the run task
     * @throws Exception any failure while running the task
     */
    IndexStats callTask() throws Exception;

    /**
     * @return a JSON representation for JMS transport
     */
    String toData();
}
