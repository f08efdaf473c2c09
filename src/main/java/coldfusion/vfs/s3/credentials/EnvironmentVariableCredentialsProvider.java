/*
 * Reads the AWS access key ID, secret key and region from environment variables whose names come
 * from AWSSystemSettings. Credentials are built only when both the key ID and the secret key are
 * set. A null return means they were not found.
 */
package coldfusion.vfs.s3.credentials;

import coldfusion.log.Logger;
import coldfusion.server.ServiceFactory;

import org.jets3t.service.security.AWSCredentials;

/**
 * Attempts to load the AWS credentials from environment variables
 */
public final class EnvironmentVariableCredentialsProvider implements AWSCredentialsProvider {
    private final Logger logger = ServiceFactory.getLoggingService().getLogger("awsS3Legacy");

    @Override
    public AWSCredentials loadCredentials() {
        AWSCredentials awsCredentials = null;
        String accessKeyId = System.getenv(AWSSystemSettings.ENV_AWS_ACCESS_KEY_ID.getValue());
        String secretKey = System.getenv(AWSSystemSettings.ENV_AWS_SECRET_ACCESS_KEY.getValue());
        String region = System.getenv(AWSSystemSettings.ENV_AWS_REGION.getValue());
        if (accessKeyId != null && secretKey != null) {
            // Region is optional: without it a plain AWSCredentials is built, with it the
            // region-carrying subclass.
            if(region == null) {
                // Key and secret are trimmed of surrounding whitespace, while the region is passed
                // as read.
                awsCredentials = new AWSCredentials(accessKeyId.trim(), secretKey.trim());
            }else{
                awsCredentials = new AWSCredentialsWithRegion(accessKeyId.trim(), secretKey.trim(), region);
            }
            logger.info("AWS Credentials found from Environment Variables.");
            return awsCredentials;
        }
        logger.info("AWS Credentials NOT found in Environment Variables.");
        return null;
    }
}
