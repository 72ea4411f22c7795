/*
 * Reports OCR availability as a service status by taking the description and status from an
 * OcrFactory built for the tenant. A request failure becomes a FAIL status carrying the exception
 * message.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.OcrFactory;

/**
 * Check for availability of Optical Character Recognition tools.
 */
public class OcrStatus extends ServiceStatus {
    /**
     * Constructor.
     *
     * @param tenant tenant configuration
     */
    public OcrStatus(Tenant tenant) {
        super("OCR", "Optical Character Recognition service");
        try {
            final OcrFactory ocrFactory = new OcrFactory(tenant);
            description = ocrFactory.description(); // gets populated with description message
            status = ocrFactory.status();
        } catch (HSRequestException exc) {
            description = exc.getLocalizedMessage();
            status = STATUS.FAIL;
        } catch (HSException exc) {
            // Any other HSException aborts construction as an unchecked RuntimeException instead
            // of becoming a status.
            throw new RuntimeException(exc);
        }
    }

    @Override
    public String getDescription() { return description; }
}
