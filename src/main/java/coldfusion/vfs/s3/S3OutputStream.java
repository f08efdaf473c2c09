package coldfusion.vfs.s3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

/**
 * Collects what is written and on close stores it as the object's content. With append, the
 * object's existing content is read first, so what is written follows it.
 */
public class S3OutputStream extends ByteArrayOutputStream
{
    private final S3Object s3Obj;
    private final S3Service s3Service;
    private final String bucketName;

    public S3OutputStream(S3Object s3Obj, S3Service s3Service, S3Bucket bucket, boolean append)
        throws ServiceException, IOException
    {
        this.s3Obj = s3Obj;
        this.s3Service = s3Service;
        // Without a bucket the object's bucket name is used.
        this.bucketName = bucket != null ? bucket.getName() : s3Obj.getBucketName();
        if (append && s3Service.isObjectInBucket(bucketName, s3Obj.getKey())) {
            InputStream in = s3Service.getObject(bucketName, s3Obj.getKey()).getDataInputStream();
            try {
                in.transferTo(this);
            } finally {
                in.close();
            }
        }
    }

    public void close() throws IOException
    {
        // Details read from S3 before would stand in for the new content's (its ETag among them).
        S3FileUploadUtil.cleanMetadata(s3Obj);
        s3Obj.setDataInputStream(new ByteArrayInputStream(toByteArray()));
        s3Obj.setContentLength(size());
        try {
            s3Service.putObject(bucketName, s3Obj);
        } catch (ServiceException e) {
            throw new IOException(e);
        }
    }
}
