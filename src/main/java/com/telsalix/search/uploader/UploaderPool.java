/*
 * Lazily creates a single shared DefaultPool sized by the service's index thread pool setting;
 * synchronized so that concurrent first calls build only one pool.
 */
package com.telsalix.search.uploader;

import com.telsalix.search.DefaultPool;
import com.telsalix.search.configuration.SystemConfigurations;

public class UploaderPool {

    private static DefaultPool pool;

    public static synchronized DefaultPool getInstance() {
        if (pool == null) {
            int threads = SystemConfigurations.service().getIndexThreadPool();
            pool = new DefaultPool(threads);
            pool.reset();
        }
        return pool;
    }
}
