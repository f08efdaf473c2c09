/*
 * Reads the AWS access key ID, secret key and region from JVM system properties, such as ones set
 * with -D, whose names come from AWSSystemSettings. The logic matches the environment-variable
 * provider: both keys are required and the region is optional.
 */
package coldfusion.vfs.s3.credentials;

import coldfusion.log.Logger;
import coldfusion.server.ServiceFactory;

import org.jets3t.service.security.AWSCredentials;

/**
 * Attempts to load the AWS credentials from the System properties
 */
public final class SystemPropertyCredentialsProvider implements AWSCredentialsProvider {
    private final Logger logger = ServiceFactory.getLoggingService().getLogger("awsS3Legacy");

    @Override
    public AWSCredentials loadCredentials() {
        AWSCredentials awsCredentials = null;
        String accessKeyId = System.getProperty(AWSSystemSettings.PROPERTY_AWS_ACCESS_KEY_ID.getValue());
        String secretKey = System.getProperty(AWSSystemSettings.PROPERTY_AWS_SECRET_ACCESS_KEY.getValue());
        String region = System.getProperty(AWSSystemSettings.PROPERTY_AWS_REGION.getValue());
        if (accessKeyId != null && secretKey != null) {
            // A null region selects plain AWSCredentials, and a present one selects
            // AWSCredentialsWithRegion.
            if(region == null) {
                // Only the key and secret are trimmed, and the region is used untrimmed.
                awsCredentials = new AWSCredentials(accessKeyId.trim(), secretKey.trim());
            }else{
                awsCredentials = new AWSCredentialsWithRegion(accessKeyId.trim(), secretKey.trim(), region);
            }
            logger.info("AWS Credentials found in System Properties.");
            return awsCredentials;
        }
        logger.info("AWS Credentials NOT found in System Properties.");
        return null;
    }
}
