/*
 * Sends render requests to a Lambda function with a fixed name, in the region and with the
 * credentials taken from the tenant's render settings. render serialises the request to JSON,
 * invokes the function synchronously, logs the reply and reports success. isUp only checks that
 * the configured region appears in Lambda's service metadata.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.IRenderModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

public class AWSRenderService extends AWSDefaultModel implements IRenderModel {
    /**
     * The function is looked up by this name in whichever region getHost yields.
     */
    private static final String LAMBDA = "p4search-render-add-sqs";
    private static final Logger LOGGER = LoggerFactory.getLogger(AWSRenderService.class);

    public AWSRenderService(Tenant tenant) {
        super(tenant);
    }

    @Override
    public String getName() {
        return "AWS Lambda - Rendering service";
    }

    @Override
    public String getHost() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getRenderHost();
    }

    @Override
    public String getLang() {
        // Rendering takes no language, so null is returned.
        return null;
    }

    @Override
    public String getKey() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getRenderKey();
    }

    @Override
    public boolean render(RenderRequestModel renderRequestModel) throws HSException {
        String json = renderRequestModel.toJson();
        SdkBytes payload = SdkBytes.fromUtf8String(json);
        InvokeRequest request = InvokeRequest.builder().functionName(LAMBDA).payload(payload).build();
        InvokeResponse response;
        // The client is closed right after the call; the response payload is already held as
        // bytes, so reading it afterwards works.
        try (LambdaClient lambda = getLambdaClient()) {
            response = lambda.invoke(request);
        }
        String reply = response.payload().asUtf8String();
        LOGGER.info(reply);
        // True is returned whenever invoke does not throw; the reply is only logged, never
        // inspected.
        return true;
    }

    @Override
    public boolean isUp() {
        try {
            // Any exception, including a bad region setting, is logged as a warning and reported
            // as down.
            return LambdaClient.serviceMetadata().regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }
}
