/*
 * Base for the per-tenant factories: each subclass builds its back end once and exposes it through
 * get, and this class turns that into a health status and a label.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.Tenant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceFactory.class);
    private final Tenant tenant;

    public ServiceFactory(Tenant tenant) {
        this.tenant = tenant;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public abstract IServiceModel get();

    /**
     * A null model gives WARNING, a reachable one SUCCESS and an unreachable one FAIL; any
     * exception from get or isUp is logged and also counts as FAIL.
     */
    public ServiceStatus.STATUS status() {
        try {
            IServiceModel model = get();
            if (model == null) {
                return ServiceStatus.STATUS.WARNING;
            }
            return model.isUp() ? ServiceStatus.STATUS.SUCCESS : ServiceStatus.STATUS.FAIL;
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return ServiceStatus.STATUS.FAIL;
        }
    }

    public String description() {
        IServiceModel model = get();
        if (model == null) {
            return "Disabled";
        }
        return model.getName();
    }
}
