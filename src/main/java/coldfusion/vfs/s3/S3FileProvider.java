/*
 * Creates S3 file systems for Commons VFS. It parses s3 URIs with S3FileNameParser, resolves
 * credentials, builds a jets3t RestS3Service and looks up the root bucket, then wraps them in an
 * S3FileSystem. Credentials from the URI take priority over the file system options. When the
 * options enable the provider chain, the chain's result replaces both.
 */
package coldfusion.vfs.s3;

import coldfusion.log.Logger;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.s3.credentials.AWSCredentialsProvider;
import coldfusion.vfs.s3.credentials.AWSCredentialsProviderChain;
import coldfusion.vfs.s3.credentials.AWSCredentialsWithRegion;
import coldfusion.vfs.s3.credentials.DefaultProfileCredentialsProvider;
import coldfusion.vfs.s3.credentials.EC2InstanceProfileCredentialsProvider;
import coldfusion.vfs.s3.credentials.ECSContainerCredentialsProvider;
import coldfusion.vfs.s3.credentials.EnvironmentVariableCredentialsProvider;
import coldfusion.vfs.s3.credentials.SystemPropertyCredentialsProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.security.AWSCredentials;

/**
 * A file provider for Amazon S3 files.
 */
public class S3FileProvider extends AbstractOriginatingFileProvider
{		
	private final Logger logger;
	
	/** The provider's capabilities */
    final static Collection capabilities = Collections.unmodifiableCollection(Arrays.asList(new Capability[]{
        Capability.CREATE,
        Capability.DELETE,
        Capability.RENAME,
        Capability.GET_TYPE,
        Capability.LIST_CHILDREN,
        Capability.READ_CONTENT,
        Capability.GET_LAST_MODIFIED,
        Capability.SET_LAST_MODIFIED_FILE,
        Capability.SET_LAST_MODIFIED_FOLDER,
        Capability.URI,
        Capability.WRITE_CONTENT,
        Capability.APPEND_CONTENT,
    }));

    
    /**
     * The parser singleton is shared by every provider instance.
     */
    public S3FileProvider() {
    	logger =   ServiceFactory.getLoggingService().getLogger("awsS3Legacy");
        setFileNameParser(S3FileNameParser.getInstance());
    }   

    
    protected FileSystem doCreateFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions) throws FileSystemException {
    	final S3FileName rootFileName = (S3FileName)rootName;
    	try {

			S3FileSystemConfigBuilder s3ConfigBuilder = S3FileSystemConfigBuilder.getInstance();
			
			String accessKeyId = rootFileName.getAccessKeyId(); 
			if (accessKeyId == null) {
				accessKeyId = s3ConfigBuilder.getAccessKeyID(fileSystemOptions);
			}
			
			String secretAccessKey = rootFileName.getSecretAccessKey(); 
			if (secretAccessKey == null) {
				secretAccessKey = s3ConfigBuilder.getSecretAccessKey(fileSystemOptions);
			}
			
			AWSCredentials awsCredentials = new AWSCredentials(accessKeyId, secretAccessKey);			

			// Providers are added in this order: system properties, environment variables, default
			// profile, ECS container and EC2 instance profile. The loaded result overwrites any
			// keys taken from the URI or the options.
			if (s3ConfigBuilder.getCredentialProviderChain(fileSystemOptions)) {
		        final AWSCredentialsProvider awsCredentialsProvider = AWSCredentialsProviderChain.builder()
		                .addCredentialsProvider(new SystemPropertyCredentialsProvider())
		                .addCredentialsProvider(new EnvironmentVariableCredentialsProvider())
		                .addCredentialsProvider(new DefaultProfileCredentialsProvider())
		                .addCredentialsProvider(new ECSContainerCredentialsProvider())
		                .addCredentialsProvider(new EC2InstanceProfileCredentialsProvider())
		                .build();
		            
		        awsCredentials = awsCredentialsProvider.loadCredentials();
		        // Credentials that carry a region also set the default location in the options.
		        if (awsCredentials instanceof AWSCredentialsWithRegion) {
		        	s3ConfigBuilder.setDefaultLocation(fileSystemOptions, ((AWSCredentialsWithRegion)awsCredentials).getRegion());
		        }
			}		    
			
		    final S3Service service = new RestS3Service(awsCredentials);		                    	
		    		    
		    // Look up the root bucket and its location
            S3Bucket bucket = service.getBucket(rootFileName.getBucket());
            // Buckets returned without a location get it through a separate call, as in
            // S3FileObject.refreshBucket.
            if( bucket != null && !bucket.isLocationKnown() ) {
                bucket.setLocation( service.getBucketLocation( rootFileName.getBucket() ) );
            }
            
            // A bucket that cannot be fetched but is still accessible gets a bare model holding
            // only its name.
            if (bucket == null && service.isBucketAccessible(rootFileName.getBucket()))
            {
                bucket = new S3Bucket(rootFileName.getBucket());
            } 		    
    		    		    		    
			// The bucket may still be null here; file objects look it up again when they attach.
			return new S3FileSystem(service, rootFileName, bucket ,fileSystemOptions);
		} catch (ServiceException e) {
			// Service errors from the bucket lookups are rethrown as FileSystemException.
			throw new FileSystemException(e);
		}
	}
    
    
	/**
	 * A fixed, unmodifiable list. Operations not in it, such as attribute access, are not
	 * advertised to VFS.
	 */
	public Collection getCapabilities() {
		return capabilities;
	}
    
    
    public FileSystemConfigBuilder getConfigBuilder() {
        return S3FileSystemConfigBuilder.getInstance();
    }
    
    	
}
