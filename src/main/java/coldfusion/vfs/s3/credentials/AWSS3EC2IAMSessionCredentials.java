package coldfusion.vfs.s3.credentials;

import java.util.Date;

import org.jets3t.service.security.AWSEC2IAMSessionCredentials;

/**
 * Session credentials of the EC2 instance's IAM role, read from the instance metadata service.
 * The service's address is JetS3t's unless the system property EC2_CREDENTIALS_URL_PROPERTY
 * names another.
 */
public class AWSS3EC2IAMSessionCredentials extends AWSEC2IAMSessionCredentials {

	public static final String EC2_CREDENTIALS_URL_PROPERTY = "coldfusion.vfs.s3.ec2CredentialsUrl";

	private static final String EC2_CREDENTIALS_URL = baseCredentialsUrl;

	public AWSS3EC2IAMSessionCredentials(String awsAccessKey, String awsSecretAccessKey, String sessionToken,
			String roleName, Date expiration, boolean automaticRefreshEnabled) {
		super(awsAccessKey, awsSecretAccessKey, sessionToken, roleName, expiration, automaticRefreshEnabled);
	}

	/**
	 * Declared here, not inherited, so that a call through this class reads the property.
	 */
	public static AWSEC2IAMSessionCredentials loadFromEC2InstanceData(boolean automaticRefreshEnabled) {
		baseCredentialsUrl = System.getProperty(EC2_CREDENTIALS_URL_PROPERTY, EC2_CREDENTIALS_URL);
		return AWSEC2IAMSessionCredentials.loadFromEC2InstanceData(automaticRefreshEnabled);
	}
}
