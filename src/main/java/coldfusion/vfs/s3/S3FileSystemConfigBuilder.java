/*
 * Stores S3 connection settings (access key ID, secret key, default location and a
 * credential-provider-chain flag) as parameters on a commons-vfs FileSystemOptions, through the
 * single shared instance from getInstance. Each setter writes a value under a key prefixed with
 * this class's name, and the matching getter reads that key back from the same options.
 */
package coldfusion.vfs.s3;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

public class S3FileSystemConfigBuilder extends DefaultFileSystemConfigBuilder {

	private static S3FileSystemConfigBuilder instance = new S3FileSystemConfigBuilder();
	private static final String ACCESS_KEY_ID = S3FileSystemConfigBuilder.class.getName() + ".ACCESS_KEY_ID";
	private static final String SECRET_ACCESS_KEY = S3FileSystemConfigBuilder.class.getName() + ".SECRET_ACCESS_KEY";
	private static final String LOCATION = S3FileSystemConfigBuilder.class.getName() + ".LOCATION";
	private static final String CREDENTIAL_PROVIDER_CHAIN_ENABLED = S3FileSystemConfigBuilder.class.getName() + "CREDENTIAL_PROVIDER_CHAIN_ENABLED";

	public static S3FileSystemConfigBuilder getInstance() {
		return instance;
	}

	// prevent instantiation
	private S3FileSystemConfigBuilder() {
	}

	@Override
	protected Class getConfigClass() {
		// Parameters set through this builder are stored in the FileSystemOptions under this
		// class.
		return S3FileSystemConfigBuilder.class;
	}

	public void setCredentialProviderChain (FileSystemOptions opts, boolean value) {
		setParam(opts, CREDENTIAL_PROVIDER_CHAIN_ENABLED, value);
	}

	public boolean getCredentialProviderChain(FileSystemOptions opts) {
		// When the flag was never set, getParam gives null and Boolean.TRUE.equals returns false,
		// so the chain stays off by default.
		return Boolean.TRUE.equals(getParam(opts, CREDENTIAL_PROVIDER_CHAIN_ENABLED));
	}

	public void setAccessKeyID(FileSystemOptions opts, String accessKeyID) {
		setParam(opts, ACCESS_KEY_ID, accessKeyID);
	}

	public String getAccessKeyID(FileSystemOptions opts) {
		// Gives null when no key ID was set on these options.
		return (String) this.getParam(opts, ACCESS_KEY_ID);
	}

	public void setSecretAccessKey(FileSystemOptions opts, String secretAccessKey) {
		setParam(opts, SECRET_ACCESS_KEY, secretAccessKey);
	}

	public String getSecretAccessKey(FileSystemOptions opts) {
		return (String) this.getParam(opts, SECRET_ACCESS_KEY);
	}

	public void setDefaultLocation(FileSystemOptions opts, String location) {
		setParam(opts, LOCATION, location);
	}

	public String getDefaultLocation(FileSystemOptions opts) {
		return (String) this.getParam(opts, LOCATION);
	}
}
