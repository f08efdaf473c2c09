package coldfusion.vfs.s3;

import coldfusion.util.URLDecoder;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileNameParser;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.VfsComponentContext;

/**
 * Parses S3 file names, which look as follows:
 * 
 * s3://accessKeyId:secretAccessKey@mybucket/prefix
 * accessKeyID and secretAccessKey may or may not be present in the URI
 */
public class S3FileNameParser extends AbstractFileNameParser
{
    /**
     * The parser holds no per-parse state, so one shared instance serves every call.
     */
    private static S3FileNameParser instance = new S3FileNameParser();
    
    /**
     * Returns the singleton instance of this file name parser.
     */
    public static S3FileNameParser getInstance()
    {
        return instance;
    }

    public FileName parseUri(final VfsComponentContext context, final FileName base, final String filename)
            throws FileSystemException
    {
        // Extract information from the URI
    	StringBuilder name = new StringBuilder();
        S3Info s3Info = extractS3Info(filename, name);
        
        UriParser.canonicalizePath(name, 0, name.length(), this);
        
        //If the string contains % after canonicalization
        if (name.indexOf("%") != -1)
        {
            StringBuilder temp = new StringBuilder();
                                    
            //Preserve first character as it is always be a forward slash
            temp.append(name.charAt(0)).append( URLDecoder.decode( name.substring( 1 ) ) );
            name = temp;
        }
        
        UriParser.fixSeparators(name);
        
        // A trailing separator gives FOLDER and is removed; otherwise the type is FILE.
        final FileType fileType = UriParser.normalisePath(name);

        final String path = name.toString();        
        
        return new S3FileName(s3Info.scheme, path, fileType, s3Info.bucket, s3Info.accessKeyId, 
                                    s3Info.secretAccessKey);
    }

    private S3Info extractS3Info(final String uri, final StringBuilder name)
        throws FileSystemException
    {
        final S3Info s3Info = new S3Info();
        s3Info.scheme = UriParser.extractScheme(uri, name);
        
        // Expecting "//"
        if (name.length() < 2 || name.charAt(0) != '/' || name.charAt(1) != '/')
        {
            throw new FileSystemException("vfs.provider/missing-double-slashes.error", uri);
        }
        // Drops the "//" so the remainder starts with user info or the bucket.
        name.delete(0, 2);
        
        // Extract userInfo, bucket name, and prefix
        extractUserInfo(name, s3Info);
        extractBucketName(name, s3Info);
        
        return s3Info;
    }

    /**
     * Extracts the bucket name from the remainder.
     */
    private void extractBucketName(final StringBuilder name, S3Info s3Info)
    {
        // Extract the bucket name
        final int len = name.length();
        String bucketName = null;
        // The bucket ends at the first '/', and that '/' stays in name so the path keeps its
        // leading slash. With no '/', the whole remainder is the bucket and the path is empty.
        for (int pos = 0; pos < len; pos++)
        {
            final char ch = name.charAt(pos);
            if (ch == '/')
            {
                bucketName = name.substring(0, pos);
                name.delete(0, pos);
                break;
            }
        }

        if (bucketName == null)
        {
            bucketName = name.toString();
            name.delete(0, name.length());
        }        

        s3Info.bucket = bucketName;        
    }

    /**
     * Extracts the userinfo part of the URI.
     */
    private void extractUserInfo(final StringBuilder name, S3Info s3Info)
    {
        String userInfo = null;
        
        // User info is taken only when a ':' appears past position 0, before any '/', and an '@'
        // follows it. The first '@' after the colon ends it. Without a colon, "key@bkt" stays in
        // place and becomes the bucket name.
        int colonIndex = name.indexOf(":");
        int atIndex;
        if(colonIndex > 0 && name.lastIndexOf("/", colonIndex) == -1 && (atIndex=name.indexOf("@",colonIndex)) > -1)
        {
            userInfo = name.substring(0,atIndex);
            name.delete(0, atIndex+1);
        }
        parseUserInfo(userInfo, s3Info);
    }

    /**
     * Parses the userInfo into an access key/secret key pair, if present.
     */
    private void parseUserInfo(final String userInfo, S3Info s3Info)
    {

        // Parse the userinfo
        if (userInfo != null)
        {
            // Splits at the first ':' only. "AK:se:cret" gives key "AK" and secret "se:cret".
            final int idx = userInfo.indexOf(':');
            if (idx == -1)
            {
                s3Info.accessKeyId = userInfo;
                s3Info.secretAccessKey = null;
            }
            else
            {
                s3Info.accessKeyId = userInfo.substring(0, idx);
                // An empty secret is no secret, so that the options' secret is used.
                s3Info.secretAccessKey = idx + 1 < userInfo.length() ? userInfo.substring(idx + 1) : null;
            }
        }
        else
        {
            s3Info.accessKeyId = null;
            s3Info.secretAccessKey = null;
        }
    }

    /**
     * Information extracted from the URI.
     */
    private static class S3Info
    {
        String accessKeyId;
        String secretAccessKey;
        String bucket;
        String scheme;
    }    
}
