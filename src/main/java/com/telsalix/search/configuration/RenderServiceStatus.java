/*
 * Builds the render service status in two stages: RenderFactory supplies the base description and
 * status, then hasModelSupport checks that GLB 3D models are configured and BigTraits is set on
 * the server. A local render service with no registered workers, or any error while building the
 * factory, ends as FAIL before the second stage runs. Missing model support turns a non-failed
 * status into WARNING and adds a note to the description.
 */
package com.telsalix.search.configuration;

import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.controller.RenderController;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSP4JavaException;
import com.telsalix.search.model.service.RenderFactory;
import com.telsalix.search.model.service.local.LocalRenderService;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports status of HS configuration.
 *
 */
public class RenderServiceStatus extends ServiceStatus {
    private static final Logger LOGGER = LoggerFactory.getLogger(RenderServiceStatus.class);

    public RenderServiceStatus(Tenant tenant) {
        super("render-status", "Render Service Status");

        status = STATUS.WARNING;
        description = "Not configured.";

        // Is render service establish and configured?
        try {
            RenderFactory renderFactory = new RenderFactory(tenant);
            description = renderFactory.description();

            status = renderFactory.status();

            // Check worker
            if (renderFactory.get() instanceof LocalRenderService && !RenderController.hasWorkers()){
                status = STATUS.FAIL;
                description += ". No workers registered.";
                return;
            }
        } catch (Exception e) {
            status = STATUS.FAIL;
            description = e.getLocalizedMessage();
            return;
        }

        // Is render service capable?
        try {
            if (!hasModelSupport(tenant)) {
                // A SUCCESS from the factory becomes WARNING here, but a FAIL is kept.
                if (status != STATUS.FAIL) {
                    status = STATUS.WARNING;
                }
                description += ". 3D model or BigTraits not enabled.";
            }
        } catch (HSException e) {
            status = STATUS.FAIL;
            // Replaces the accumulated description rather than appending to it.
            description = "Configuration error: " + e.getLocalizedMessage();
        }
    }

    public static boolean hasModelSupport(Tenant tenant) throws HSException {
        // Compared case-insensitively, so "glb" passes; a null setting fails the test.
        if (!"GLB".equalsIgnoreCase(SystemConfigurations.tenant(tenant).get3dModel())) {
            LOGGER.warn("3D model not enabled.");
            return false;
        }

        // BigTraits is checked over the index connection, which is closed after the check.
        try (CloseableConnection admin = ConnectionSession.getIndexConnection(tenant)) {
            if (P4JavaHelper.isBigTraitsSet(admin)) {
                return true;
            } else {
                LOGGER.error("BigTraits not enabled.");
                return false;
            }
        } catch (ConnectionException e) {
            // Connection failures propagate as HSP4JavaException, so the constructor reports them
            // as a configuration error; other P4Java errors only mean no support.
            throw new HSP4JavaException(e);
        } catch (P4JavaException e) {
            LOGGER.error(e.getLocalizedMessage());
            return false;
        }

    }
}
