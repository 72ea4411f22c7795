/*
 * Supplies one lazily created DefaultPool sized by the service's index thread pool setting and
 * reset once right after creation.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.search.DefaultPool;
import com.telsalix.search.configuration.SystemConfigurations;

public class BGIndexerPool {

    /**
     * volatile lets the unsynchronized first null check see a fully built pool.
     */
    private static volatile DefaultPool pool;

    public static DefaultPool getInstance() {
        if (pool == null) {
            synchronized (BGIndexerPool.class) {
                if (pool == null) {
                    int threads = SystemConfigurations.service().getIndexThreadPool();
                    pool = new DefaultPool(threads);
                    pool.reset();
                }
            }
        }

        return pool;
    }

}
