/*
 * Declares one method that yields AWS credentials, or null when none are found.
 */
package coldfusion.vfs.s3.credentials;

import org.jets3t.service.security.AWSCredentials;

@FunctionalInterface
public interface AWSCredentialsProvider {

	AWSCredentials loadCredentials();

}
