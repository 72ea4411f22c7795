/*
 * Takes the description and status from SpeechFactory for the tenant. A request error becomes FAIL
 * with its message, while any other HSException escapes the constructor as an unchecked
 * RuntimeException.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.SpeechFactory;

/**
 * Reports status of the Speech to Text service.
 *
 */
public class SpeechStatus extends ServiceStatus {

    public SpeechStatus(Tenant tenant) {
        super("Speech", "Speech to Text service");

        try {
            SpeechFactory speechFactory = new SpeechFactory(tenant);
            description = speechFactory.description();
            status = speechFactory.status();
        } catch (HSRequestException e) {
            description = e.getLocalizedMessage();
            status = STATUS.FAIL;
        } catch (HSException e) {
            // Only HSRequestException is turned into a status; whoever builds this object has to
            // handle this one.
            throw new RuntimeException(e);
        }
    }
}
