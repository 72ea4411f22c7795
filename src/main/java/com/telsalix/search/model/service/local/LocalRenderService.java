/*
 * Accepts render requests for a tenant by wrapping each one with the tenant in a RenderTask and
 * adding it to the shared RENDER_QUEUE, so nothing is rendered during the call itself. isUp
 * reports whatever RenderController.hasWorkers() returns.
 */
package com.telsalix.search.model.service.local;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.controller.RenderController;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IRenderModel;
import com.telsalix.search.preview.RenderTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRenderService extends TenantModel implements IRenderModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalRenderService.class);

    /**
     * Read once at construction; getHost adds a trailing slash if missing.
     */
    private final String host = SystemConfigurations.tenant(getTenant()).getRenderHost();

    public LocalRenderService(Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Local - Rendering service";
    }

    @Override
    public boolean render(RenderRequestModel renderRequestModel) {
        // A true result only means the task was queued, not rendered; any exception from building
        // or queueing the task is logged as a warning and turns into false.
        try {
            RenderTask task = new RenderTask(getTenant(), renderRequestModel);
            QueueID.RENDER_QUEUE.getQueue().add(task);
            LOGGER.info("LocalRenderService queue: " + renderRequestModel.getId());
            return true;
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean isUp() {
        return RenderController.hasWorkers();
    }

    @Override
    public String getHost() {
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getLang() {
        // No language or key applies to this service, so both getters return null.
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

}
