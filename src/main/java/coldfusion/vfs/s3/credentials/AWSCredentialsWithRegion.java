/*
 * Adds a region string to jets3t AWSCredentials; the default-profile provider returns this type
 * when the config file supplies a region.
 */
package coldfusion.vfs.s3.credentials;

import org.jets3t.service.security.AWSCredentials;

public class AWSCredentialsWithRegion extends AWSCredentials {

	private String region;

	public AWSCredentialsWithRegion(String awsAccessKey, String awsSecretAccessKey, String region) {
		super(awsAccessKey, awsSecretAccessKey);
		this.region = region;
	}

	public String getRegion() {
		return region;
	}
}
