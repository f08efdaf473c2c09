/*
 * Supplies AWS credentials through AWSS3EC2IAMSessionCredentials.loadFromEC2InstanceData and logs
 * whether they were found.
 */
package coldfusion.vfs.s3.credentials;

import coldfusion.log.Logger;
import coldfusion.server.ServiceFactory;

import org.jets3t.service.security.AWSCredentials;

public final class EC2InstanceProfileCredentialsProvider implements AWSCredentialsProvider{

	/** The awsS3Legacy logger */
	private final Logger logger;

	{
		this.logger = ServiceFactory.getLoggingService().getLogger("awsS3Legacy");
	}

	/**
	 * @see AWSCredentialsProvider#loadCredentials()
	 */
	@Override
	public AWSCredentials loadCredentials() {
		try {
			AWSCredentials awsCredentials = AWSS3EC2IAMSessionCredentials.loadFromEC2InstanceData(true);
			logger.info("AWS Credentials found using ec2 instance metadata.");
			return awsCredentials;
		} catch(Exception e) {
			// Any exception, checked or not, is turned into null, so a surrounding chain moves on
			// to its next provider instead of failing.
			logger.info("AWS Credentials NOT found in ec2 instance metadata. No IAM roles found for this EC2 instance.");
			return null;
		}
	}
}
