/*
 * Turns a tenant service's key and host settings into AWS SDK clients. The key is split into an
 * access key pair, the host is read as a region name, and both feed the Rekognition or Lambda
 * builders. Each getter call builds a new client that the caller owns and must close, as the
 * callers shown do with try-with-resources.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IServiceModel;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.rekognition.RekognitionClient;

public abstract class AWSDefaultModel extends TenantModel implements IServiceModel {
    public AWSDefaultModel(Tenant tenant) {
        super(tenant);
    }

    /**
     * The key must hold exactly one colon, as "AK:SK" giving two parts. Both "AK" and "AK:SK:x"
     * fail with hs.badCredential, and so does "AK:", because split drops trailing empty strings
     * and leaves one part.
     */
    protected AwsCredentialsProvider getCredentials() throws HSException {
        String[] parts = getKey().split(":");
        if (parts.length != 2) {
            throw new HSRequestException("hs.badCredential");
        }
        AwsBasicCredentials credentials = AwsBasicCredentials.create(parts[0], parts[1]);
        return StaticCredentialsProvider.create(credentials);
    }

    /**
     * A host such as "eu-west-1" becomes that region; an IllegalArgumentException from Region.of
     * is rethrown as a request error so callers see HSException.
     */
    protected Region getRegion() throws HSException {
        try {
            return Region.of(getHost());
        } catch (IllegalArgumentException e) {
            throw new HSRequestException(e);
        }
    }
    /**
     * Region and credentials are re-read from the subclass settings on each call, so a config
     * change takes effect on the next client.
     */
    protected RekognitionClient getRekognitionClient() throws HSException {
        return RekognitionClient.builder().region(getRegion()).credentialsProvider(getCredentials()).build();
    }
    protected LambdaClient getLambdaClient() throws HSException {
        return LambdaClient.builder().region(getRegion()).credentialsProvider(getCredentials()).build();
    }

}
