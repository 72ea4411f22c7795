/*
 * Picks a render back end from the tenant's render service setting at construction and forwards
 * render requests to it. render returns false without calling the back end when none is
 * configured, logging at debug level, or when isUp reports it down, logging at info level.
 * Otherwise it returns the back end's own result. An unknown setting throws HSRequestException
 * from the constructor.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.aws.AWSRenderService;
import com.telsalix.search.model.service.local.LocalRenderService;
import com.telsalix.search.model.service.mock.MockedRenderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderFactory extends ServiceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RenderFactory.class);
    private final IRenderModel model;

    public RenderFactory(Tenant tenant) throws HSException {
        super(tenant);
        this.model = initModel();
    }

    public boolean render(RenderRequestModel renderRequestModel) throws HSException {
        if (model == null) {
            LOGGER.debug("Render service not configured.");
            return false;
        } else if (!model.isUp()) {
            LOGGER.info("Render service not available.");
            return false;
        }
        return model.render(renderRequestModel);
    }

    private IRenderModel initModel() throws HSException {
        String model = SystemConfigurations.tenant(getTenant()).getRenderService();
        return switch (model) {
            case "" -> null;
            case "MockedRenderService" -> new MockedRenderService(getTenant());
            case "AWSRenderService" -> new AWSRenderService(getTenant());
            case "LocalRenderService" -> new LocalRenderService(getTenant());
            default ->
                    throw new HSRequestException("RenderFactory does not support class: " + model);
        };
    }

    @Override
    public IServiceModel get() {
        return this.model;
    }
}
