package coldfusion.vfs.s3.credentials;

import coldfusion.log.Logger;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.jets3t.service.security.AWSCredentials;

/**
 * Reads the [default] profile from the user's shared AWS credentials and config files.
 */
public final class DefaultProfileCredentialsProvider implements AWSCredentialsProvider{

	/** The awsS3Legacy logger */
	private final Logger logger;

	{
		this.logger = ServiceFactory.getLoggingService().getLogger("awsS3Legacy");
	}

	private static final String WINDOWS_CREDENTIAL_FILE = "\\.aws\\credentials";
	private static final String WINDOWS_CONFIG_FILE = "\\.aws\\config";

	private static final String LINUX_MAC_CREDENTIAL_FILE = "/.aws/credentials";
	private static final String LINUX_MAC_CONFIG_FILE = "/.aws/config";

	@Override
	public AWSCredentials loadCredentials() {
		// Check shared credentials file and config file

		String credFilePath = null;
		String configFilePath = null;
		String region = null;
		// On other platforms the paths stay null, and new File then throws NullPointerException,
		// which reaches the caller.
		if (SystemInfo.isWindows()) {
			credFilePath = System.getenv("USERPROFILE") + WINDOWS_CREDENTIAL_FILE;
			configFilePath = System.getenv("USERPROFILE") + WINDOWS_CONFIG_FILE;

		} else if (SystemInfo.isLinux() || SystemInfo.isMac()) {
			credFilePath = System.getProperty("user.home") + LINUX_MAC_CREDENTIAL_FILE;
			configFilePath = System.getProperty("user.home") + LINUX_MAC_CONFIG_FILE;
		}

		String accessKeyId = null;
		String secretKey = null;
		File credFile = new File(credFilePath);
		Scanner sc = null;

		try {
			sc = new Scanner(credFile);

			while (sc.hasNextLine()) {
				String current = sc.nextLine();
				// The two lines right after the header must be the access key and then the secret,
				// with or without spaces around '='.
				if (current.trim().compareTo("[" + AWSSystemSettings.DEFAULT_PROFILE.getValue() + "]") == 0) {
					accessKeyId = sc.nextLine().replaceFirst("aws_access_key_id\\s*=", "").trim();
					secretKey = sc.nextLine().replaceFirst("aws_secret_access_key\\s*=", "").trim();
					break;
				}
			}
			sc.close();
			// Without a [default] profile there are no keys, and the next provider is tried.
			if (accessKeyId == null) {
				return null;
			}

			File configFile = new File(configFilePath);
			// A missing config file gives no region; the keys read above are still returned.
			sc = configFile.exists() ? new Scanner(configFile) : new Scanner("");

			while (sc.hasNextLine()) {
				String current = sc.nextLine();
				if (current.trim().compareTo("[" + AWSSystemSettings.DEFAULT_PROFILE.getValue() + "]") == 0) {
					// The next line is taken as the region with the word and '=' stripped, so
					// "region = us-east-1" gives "us-east-1".
					region = sc.nextLine().replace("region", "").replace("=", "").trim();
					break;
				}
			}
			logger.info("AWS Credentials found in the shared credentials and config files");

			if (region != null) {
				return new AWSCredentialsWithRegion(accessKeyId, secretKey, region);
			} else {
				return new AWSCredentials(accessKeyId, secretKey);
			}
		} catch (FileNotFoundException e) {
			logger.info("AWS Credentials NOT found in the shared credentials and config files. No [default] credentials profile found.");
			return null;
		} finally {
			// Closes whichever scanner is open if reading fails. Closing an already closed Scanner
			// has no effect.
			if (sc != null) {
				sc.close();
			}
		}
	}
}
