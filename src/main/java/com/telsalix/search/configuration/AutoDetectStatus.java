/*
 * Reports the image detection service's health by building a DetectFactory for the tenant and
 * copying its description and status into this entry.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.DetectFactory;

public class AutoDetectStatus extends ServiceStatus {

    public AutoDetectStatus(Tenant tenant) {
        super("auto-detect", "Image detection service");
        try {
            DetectFactory detectFactory = new DetectFactory(tenant);
            this.description = detectFactory.description();
            this.status = detectFactory.status();
        } catch (HSException e) {
            // An HSException from creating or querying the factory turns this entry into FAIL,
            // described by the exception's message.
            this.description = e.getLocalizedMessage();
            this.status = STATUS.FAIL;
        }
    }

    @Override
    public String getDescription() {
        return this.description;
    }
}
