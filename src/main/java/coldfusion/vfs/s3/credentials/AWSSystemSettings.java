/*
 * Names fixed strings used to find AWS credentials: system property and environment variable
 * names, a profile name, a container service endpoint, and field names of a container credentials
 * JSON response, each read through getValue.
 */
package coldfusion.vfs.s3.credentials;

public enum AWSSystemSettings {

	PROPERTY_AWS_ACCESS_KEY_ID("aws.accessKeyId"),
	PROPERTY_AWS_SECRET_ACCESS_KEY("aws.secretKey"),
	PROPERTY_AWS_REGION("aws.region"),
	ENV_AWS_ACCESS_KEY_ID("AWS_ACCESS_KEY_ID"),
	ENV_AWS_SECRET_ACCESS_KEY("AWS_SECRET_ACCESS_KEY"),
	ENV_AWS_REGION("AWS_REGION"),
	/**
	 * Matched as "[default]" against section headers in the shared credentials and config files.
	 */
	DEFAULT_PROFILE("default"),

	/* Container Endpoints */
	AWS_ECS_CONTAINER_SERVICE_ENDPOINT("http://169.254.170.2"),
	ENV_AWS_ECS_CONTAINER_CREDENTIALS_RELATIVE_URI("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI"),

	/* ECS JSON response fields */
	ACCESS_KEY_ID("AccessKeyId"),
	SECRET_ACCESS_KEY("SecretAccessKey"),
	TOKEN("Token"),
	EXPIRATION("Expiration");


	private final String systemValue;

	AWSSystemSettings(String systemValue) {
		this.systemValue = systemValue;
	}

	public String getValue() {
		return systemValue;
	}
}
