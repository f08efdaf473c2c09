package coldfusion.vfs.s3;

import java.util.Collection;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.StorageOwner;

/**
 * A file system of one S3 bucket. Its file objects share the service and the bucket.
 */
public class S3FileSystem extends AbstractFileSystem
{
    private final S3Service s3Service;
    private S3Bucket bucket;

    public S3FileSystem(S3Service s3Service, S3FileName rootName, S3Bucket bucket, FileSystemOptions fileSystemOptions)
    {
        super(rootName, null, fileSystemOptions);
        this.s3Service = s3Service;
        this.bucket = bucket;
    }

    protected FileObject createFile(AbstractFileName name) throws Exception
    {
        return new S3FileObject(name, this, (S3FileName) getRootName());
    }

    protected void addCapabilities(Collection caps)
    {
        caps.addAll(S3FileProvider.capabilities);
    }

    public S3Service getS3Service()
    {
        return s3Service;
    }

    public S3Bucket getBucket()
    {
        return bucket;
    }

    public void setBucket(S3Bucket bucket)
    {
        this.bucket = bucket;
    }

    public String getBucketName()
    {
        return ((S3FileName) getRootName()).getBucket();
    }

    /**
     * The owner of the account whose keys the service uses.
     */
    public StorageOwner getAccountOwner() throws ServiceException
    {
        return s3Service.getAccountOwner();
    }

    /**
     * Creates the root bucket. Without a location, the default location of the options is used.
     */
    public void createBucket(String location, AccessControlList acl) throws ServiceException
    {
        if (location == null || location.length() == 0) {
            location = S3FileSystemConfigBuilder.getInstance().getDefaultLocation(getFileSystemOptions());
        }
        setBucket(s3Service.createBucket(getBucketName(), location, acl));
    }
}
