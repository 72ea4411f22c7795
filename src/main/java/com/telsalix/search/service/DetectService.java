package com.telsalix.search.service;

import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.model.service.DetectFactory;
import com.telsalix.search.model.service.OcrFactory;
import com.telsalix.search.model.service.RenderFactory;
import com.telsalix.search.model.service.ServiceFactory;
import com.telsalix.search.model.service.SpeechFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start gate: waits until every tenant's configured detection, OCR, speech and render services are up
 * (a disabled service passes).
 */
public class DetectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetectService.class);

    /**
     * Blocks until no configured service of any tenant reports a failure.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public static void waitFor() throws InterruptedException {
        // The gate reruns this whole lambda after any throw, so one failing service repeats all
        // four checks for that tenant, with freshly built factories.
        PerforceAuthService.gate("AI and render services", tenant -> {
            List<ServiceFactory> factories = List.of(new DetectFactory(tenant), new OcrFactory(tenant),
                    new SpeechFactory(tenant), new RenderFactory(tenant));
            for (ServiceFactory factory : factories) {
                String service = factory.getClass().getSimpleName() + " " + factory.description();
                ServiceStatus.STATUS status = factory.status();
                // Only FAIL holds the start. Every other status, including a disabled service's,
                // is logged and passes.
                if (status == ServiceStatus.STATUS.FAIL) {
                    throw new HSUnavailableException("hs.unavailable^" + service);
                }
                LOGGER.info(service + ": " + status);
            }
        });
    }
}
