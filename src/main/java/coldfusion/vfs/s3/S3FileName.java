package coldfusion.vfs.s3;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * The name of a file in Amazon S3.
 */
public class S3FileName extends AbstractFileName
{	
    private String bucket;
    private String accessKeyId;
    private String secretAccessKey;
    private String baseName;	

    public S3FileName(String scheme, String absPath, FileType type, String bucket, String accessKeyId, 
            String secretAccessKey)
    {
        super(scheme, absPath, type);
        this.bucket = bucket;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    public String getBucket()
    {
        return this.bucket;
    }

    public String getAccessKeyId()
    {
        return this.accessKeyId;
    }

    public String getSecretAccessKey()
    {
        return this.secretAccessKey;
    }    
    
    /**
     * Factory method for creating name instances.
     *
     * @param absPath The absolute for this new file name.
     * @param type The type of the file.
     * @return a new S3FileName object.
     */
    public FileName createName(final String absPath, final FileType type)
    {
        // Child names carry the same bucket and keys, so every name under one root builds the same
        // root URI.
        return new S3FileName(getScheme(), absPath, type, bucket, accessKeyId, secretAccessKey);
    }    

    
    public String          getBaseName()
    {
        // The result is cached on first call. The leading slash is removed, so "/dir/a.txt" gives
        // "dir/a.txt". A bare "/" stays "/", because only paths longer than one character are
        // trimmed.
        if (baseName == null)
        {
            // AbstractFileName.getExtension reads the base name that its own getBaseName keeps.
            super.getBaseName();
            baseName = super.getPath();
            if (baseName != null && baseName.length() > 1 && baseName.charAt(0) == '/')
            {
                baseName = baseName.substring(1);
            }
        }
        return baseName;
    }

    /**
     * Builds the root URI for this file name.
     */
    protected void appendRootUri(final StringBuilder buffer, final boolean addPassword)
    {
        buffer.append(getScheme());
        buffer.append("://");
        appendCredentials(buffer, addPassword);
        buffer.append(bucket);
    }    
	
    /**
     * Appends the username and password credentials for this file name to an 
     * existing StringBuilder.  
     */
    protected void appendCredentials(final StringBuilder buffer, final boolean addPassword)
    {
        if (accessKeyId != null && accessKeyId.length() != 0)
        {
            UriParser.appendEncoded(buffer, accessKeyId, new char[0]);
            // The parser takes the key only before a ':', so the ':' stays without a secret.
            buffer.append(':');
            if (secretAccessKey != null && secretAccessKey.length() != 0)
            {                
                if (addPassword)
                {
                    UriParser.appendEncoded(buffer, secretAccessKey, new char[0]);
                }
            }
            buffer.append('@');
        }
    }  	
}
