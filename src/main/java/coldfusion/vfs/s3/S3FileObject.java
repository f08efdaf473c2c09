/*
 * Represents one S3 object, or the bucket itself when the key is empty, as a Commons VFS file
 * backed by a jets3t S3Service. The constructor turns the path into a key. doAttach then loads the
 * bucket and, for non-empty keys, the object details into s3Obj. The size, date, attribute, delete
 * and rename methods read those two fields instead of calling S3 again, so attaching must come
 * before them. The bucket model is shared with the owning S3FileSystem through setBucket.
 */
package coldfusion.vfs.s3;

import coldfusion.security.ESAPIUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageOwner;

public class S3FileObject extends AbstractFileObject
{	
	private S3Service s3Service;
	private S3FileName rootName;
    private String s3Key; 
    /**
     * Object details from the last attach or read. Null when never loaded, when the key is empty,
     * or when the service raised an error while fetching them.
     */
    private S3Object s3Obj;
    /**
     * Bucket model, null until looked up or while the bucket is not found. refreshBucket,
     * checkBucketExists and doDelete change it.
     */
    private S3Bucket bucket;
    /**
     * Used by the calls that need only the name, so they still work while bucket is null.
     */
    private final String bucketName;
    
    /**
     * Fixed to true, so doAttach always fetches object details and doGetLastModifiedTime always
     * reads them.
     */
    private static final boolean cached = true;
	
   
	/** Metadata Attributes that should be hidden to user */
    private static final Set<String> ignoreAttributeKeys =
        new HashSet<String>( Arrays.asList( new String[] {
            "__service__",
            "__complete__",
            "__http__",
            "__user__"
        } ) );

	
	public S3FileObject(final AbstractFileName name, final S3FileSystem fs, final S3FileName rootName)
    {
        super(name, fs);
        this.rootName = rootName;
        this.s3Service = fs.getS3Service();
        this.bucket = fs.getBucket();
        this.bucketName = fs.getBucketName();
        
        // Remove the leading / from the path to form the S3 key
        String path = name.getPath();
        // Example: path /reports/2020 named as a folder gives key reports/2020/, and as a file
        // gives reports/2020. The root path / gives the empty key, which stands for the bucket.
        if (path.charAt(0) == '/')
        {
            path = path.substring(1);
        }
        this.s3Key = path;
        if (!"".equals(s3Key))
        {
            // Keys of folders end with a slash
            if (!s3Key.endsWith("/")) {
                // The folder type comes from the name, so the trailing slash depends on how the
                // path was resolved, not on S3.
                if (getName() != null && getName().getType().equals(FileType.FOLDER)) {
                    s3Key = s3Key + "/";
                }
            }
        }
    }
	
	
	public String getS3Key() {
		return s3Key;
	}
	
	public String getBucketName() {
        return bucketName;
    }

	
	public StorageOwner getOwner()
    {
        // Looks the bucket up lazily. The result stays null when the bucket cannot be found or a
        // service error occurs.
        if( bucket == null )
        {
            refreshBucket();
        }

        if (bucket != null)
            return bucket.getOwner();
        else
            return null;
    }

    public String getBucketLocation()
    {
        if( bucket == null )
        {
            refreshBucket();
        }

        if (bucket != null)
        {
            String location = bucket.getLocation();
            // An unknown location means the default region
            return location == null ? "US" : location;
        }
        else
            return null;
    }
	

    /**
     * Runs again on each exists and setACL call, so the bucket state is checked against S3 every
     * time. The object details are fetched only once, while s3Obj is still null.
     */
    protected void doAttach() throws Exception
    {
        //always attach for buckets because of the refresh()
        if( bucket == null )
        {
            refreshBucket();
        }
        else
        {        	
            checkBucketExists();
        }
        
        // Fetch the S3 Object details, if not already loaded.
        if (cached && (s3Key.length() > 0 && bucket != null && s3Obj == null)) {        	
            // A service error leaves s3Obj null, which exists, doGetContentSize and
            // doGetLastModifiedTime treat as no object.
            try {
                s3Obj = s3Service.getObjectDetails(bucket, s3Key);               
            } catch (S3ServiceException e) {            	
            }
        }
    }
    
    /**
     * Clears the cached bucket only when the service returns no bucket for the name. A service
     * error leaves it unchanged.
     */
    private void checkBucketExists()
    {
        try
        {
            // This lookup result is only compared with null; the cached model stays as it was.
            S3Bucket bucket = s3Service.getBucket(bucketName);
            if( bucket == null ) 
                this.bucket = null;
        }
        catch( S3ServiceException e )
        {
        }
    }
    
    
    private void refreshBucket()
    {
        try
        {
            // If getBucket throws, the previous value stays. If only the location call throws, the
            // bucket is kept without a location.
            bucket = s3Service.getBucket(bucketName);
            if( bucket != null && !bucket.isLocationKnown() ) {
                bucket.setLocation( s3Service.getBucketLocation( bucketName ) );
            }
            
            // A bucket that cannot be fetched but is still accessible gets a bare model holding
            // only its name, so object calls can go ahead.
            if (bucket == null && s3Service.isBucketAccessible(bucketName))
            {
            	bucket = new S3Bucket(bucketName);
            }            
            
            if (bucket != null) {
                //share the bucket with the file system
            	((S3FileSystem)this.getFileSystem()).setBucket(bucket);	
            }
            
        }
        catch( ServiceException e )
        {
        }        
    }

	
	/**
	 * The type comes from the name given at resolve time, never from S3.
	 */
	protected FileType doGetType() throws Exception {
        if (getName() != null)
            return getName().getType();
        else
            return FileType.FILE; 
    }

   
    /**
     * Returns every object under this key's prefix as resolved file objects. It fails with the
     * not-a-folder error while no bucket is known, and wraps any listing error.
     */
    public FileObject[] getChildren() throws FileSystemException {
        if (bucket == null)
        {
            throw new FileSystemException("vfs.provider/list-children-not-folder.error", getName());
        }

        try
        {
            return doListChildrenResolved();
        }
        catch (Exception e)
        {
            throw new FileSystemException(e);
        }       
    }

   
    public String[] doListChildren() throws Exception
    {
        // Key docs becomes prefix docs/, so a sibling such as docs2/a is not matched, and the
        // empty key lists the whole bucket with a null prefix. With no delimiter, deeper keys such
        // as docs/x/y are listed too.
        final String prefix = (s3Key.length() == 0 ? null : s3Key.endsWith("/") ? s3Key : s3Key + "/");
        final S3Object[] objects = s3Service.listObjects(bucket, prefix, null);

        //
        // List the object URIs
        //
        final String[] children = new String[objects.length];
        for (int i = 0; i < objects.length; i++)
        {
            final S3Object object = objects[i];
            children[i] = object.getKey();
        }
        return children;
    }
    
    
    public FileObject[] doListChildrenResolved() throws Exception
    {
        final String prefix = (s3Key.length() == 0 ? null : s3Key.endsWith("/") ? s3Key : s3Key + "/");
        final S3Object[] objects = s3Service.listObjects(bucket, prefix, null);

        // Each full key is resolved against the file system. Replacing '+' with %20 makes spaces
        // arrive as %20.
        final FileObject[] children = new FileObject[objects.length];
        for (int i = 0; i < objects.length; i++)
        {
            final S3Object object = objects[i];
            // Resolve the URL-encoded key, with spaces as %20
            children[i] =  getFileSystem().resolveFile( ESAPIUtils.encodeForURL(object.getKey(), false).replace( "+", "%20" ) );

        }
        return children;
    }
    

    public FileObject[] findFiles(FileSelector selector) throws FileSystemException
    {
        ArrayList list = new ArrayList();
        // Collects the matches into a list, then copies them into an array of the exact size.
        findFiles(selector, true, list);
        return (FileObject[])list.toArray(new FileObject[list.size()]);
    }
    
    
    /**
     * Ignores depthwise and tests the selector only against getChildren, with the file system root
     * as base folder. Matches are appended to selected in listing order, and a selector exception
     * is rethrown wrapped.
     */
    public void findFiles(FileSelector selector, boolean depthwise, List selected) throws FileSystemException
    {   
        // Select the matching children
        final S3FileSelectInfo info = new S3FileSelectInfo(getFileSystem().getRoot());
        final FileObject[] children = getChildren();
        for (int i = 0; i < children.length; i++)
        {
            final FileObject child = children[i];
            info.setFile(child);                        
            try
            {
                // Selected?
                if (selector.includeFile(info))
                {                	
                    selected.add(child);
                }
            }
            catch (final Exception e)
            {
                throw new FileSystemException(e);
            }
        }
    }
    
    
    /**
     * One instance is reused across the loop, and setFile moves it to each child before the
     * selector sees it, so a selector must not keep a reference to it.
     */
    private static class S3FileSelectInfo implements FileSelectInfo
    {
        private FileObject baseFolder;
        private FileObject file;
        
        public S3FileSelectInfo(FileObject baseFolder)
        {
            this.baseFolder = baseFolder;
        }
        
        public FileObject getBaseFolder()
        {
            return baseFolder;
        }

        public FileObject getFile()
        {
            return file;
        }

        public void setFile(FileObject file)
        {
            this.file = file;
        }

        /**
         * Always 0, because the listing treats every key as a direct child.
         */
        public int getDepth()
        {
            return 0;
        }
    }

	
	/**
	 * Returns -1 when no object details are loaded.
	 */
	protected long doGetContentSize() throws Exception
    {
        if( s3Obj != null )
            return s3Obj.getContentLength();
        else
            return -1;
    }

	
	/**
	 * Fetches the whole object again and replaces s3Obj, so later size and date reads reflect this
	 * fetch. Without a bucket model, the bucket name is used.
	 */
	protected InputStream doGetInputStream() throws Exception {
		if (bucket != null)
			this.s3Obj = s3Service.getObject(bucket, s3Key);
		else
			this.s3Obj = s3Service.getObject(bucketName, s3Key);
		
        return s3Obj.getDataInputStream();
    }


    /**
     * Errors from doDelete become false. True is returned even when doDelete found nothing to
     * remove.
     */
    public boolean delete() throws FileSystemException {
        try {
            doDelete();
            return true;
        } catch (Exception e) {
            return false;                
        }
    }

	
	protected void doDelete() throws Exception {
		// An object is removed only when its details were loaded. A non-empty key without details
		// is left untouched.
		if ( s3Obj != null ) {		// delete object
	        s3Service.deleteObject(bucket, s3Key);
	        s3Obj = null;
		} else if ( s3Key.length() == 0 ) {  	// delete bucket
	        // Empty key: removes the bucket and clears it on the file system as well.
	        s3Service.deleteBucket(bucket);
			bucket = null;
			((S3FileSystem)getFileSystem()).setBucket(null);
		}
	}

	
	/**
	 * Renames a file within S3.
	 */
	protected void doRename(final FileObject newfile) throws Exception
	{
		// Nothing happens when the source details are not loaded, or when the target is not an S3
		// file.
		if (s3Obj == null)
			return;
	
		if (newfile instanceof S3FileObject)
		{
            S3FileObject dstObj = (S3FileObject)newfile;
            
            // Attaching the target first reuses an existing object; otherwise a blank model is
            // made below.
            dstObj.doAttach();
            
            // create the destination object if it doesn't exist
            if (dstObj.s3Obj == null) {
                dstObj.createS3Object();
            }
            // The source ACL is copied onto the target before the move so the grants travel with
            // the object.
            dstObj.s3Obj.setAcl(this.getObjectACL());
            s3Service.renameObject(bucket.getName(), s3Key, dstObj.s3Obj);
			// After the move, the source has no object.
			this.s3Obj = null;
		}
	}    

    
    /**
     * Only the bucket root with no known bucket creates anything. refreshBucket then loads and
     * shares the new bucket, and every other call returns without effect.
     */
    public void createFolder() throws FileSystemException
    {
        // Only a bucket without a path can be created here
        if (s3Key.length() == 0 && bucket == null) { 
            try
            {
                s3Service.createBucket(bucketName);
                refreshBucket();
            }
            catch (S3ServiceException e)
            {                
                throw new FileSystemException(e);
            }  
        }
	}
    
	
	protected void doCreateFolder() throws Exception 
	{
		// With details loaded, rewrites the object as a directory marker of type
		// application/x-directory; otherwise it creates the bucket by name.
		if (s3Obj != null)
		{
			s3Obj.setContentType("application/x-directory");
			s3Service.putObject(bucket, s3Obj);
		} 
		else 
		{
			s3Service.createBucket(bucketName);
		}
	}

	
	protected long doGetLastModifiedTime()  throws Exception
	{
	    // Milliseconds since the epoch from the loaded details; -1 means unknown.
	    if (cached && s3Obj != null) {
	        return s3Obj.getLastModifiedDate().getTime();
	    }else{
            return -1;
	    }
	}

	
	/**
	 * Only changes the local model, nothing is sent to S3. True is returned even when no details
	 * are loaded.
	 */
	protected boolean doSetLastModifiedTime(long modtime) {
		try {
		    if (s3Obj != null) {
		        s3Obj.setLastModifiedDate( new Date(modtime));		        
		    }		    
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	
	protected Map doGetAttributes() throws Exception
    {
        Map map = new HashMap();

        Map metadataMap = null;
        
        // Non-empty keys read object metadata and the empty key reads bucket metadata. Either may
        // be absent, which gives an empty map.
        if (s3Key.length() > 0)
        {
            if( s3Obj != null ) {
                metadataMap = s3Obj.getMetadataMap();
            } 
        }
        else 
        {
            if( bucket != null )
            {
                metadataMap = bucket.getMetadataMap();
            }
        }
        if( metadataMap != null ) {
            map.putAll( metadataMap );
        }
        
		// Hide the SDK's internal metadata keys from the user
		map.keySet().removeAll( ignoreAttributeKeys );

        return map;
    }


    protected void doSetAttribute(String attrName, Object value) throws Exception
    {
        // Values must be Strings or the cast fails. This changes only the local model;
        // updateMetadata sends object metadata to S3. A non-empty key without loaded details is
        // ignored.
        if (s3Obj != null)
        {
            s3Obj.addMetadata(attrName, (String)value);
        } 
        else  //it's a bucket
        {
            if (s3Key.length() == 0)
            {
            	bucket.addMetadata(attrName, (String)value);
            }
        }
    }
    

	protected OutputStream doGetOutputStream(boolean bAppend) throws Exception
    {
        // Create a blank S3 object if needed
        if (s3Obj == null) {
            // A blank model is made first so the stream always has an object to fill; bAppend is
            // passed on unchanged.
            createS3Object();
        }

    	    // S3OutputStream  handles S3 object creation
    	    return new S3OutputStream( s3Obj, s3Service, bucket, bAppend );

	}
    
	
	/**
	 * Builds a local model stamped with the current time as last-modified. Nothing is written to
	 * S3 here.
	 */
	public void createS3Object() {
	    s3Obj = new S3Object(bucket, s3Key);
        s3Obj.setLastModifiedDate(new Date());
	}
	
	
	/**
	 * The hierarchy is flat: every non-root file's parent is the file system root, and the root
	 * has no parent. The identity check needs the root to be this same instance.
	 */
	public FileObject getParent() throws FileSystemException {
        //basically the parent of any bucket or object under the root is the root 
    	final FileObject root = getFileSystem().getRoot();
        return (root == this) ? null : root;
    }
    
	public boolean exists() throws FileSystemException
    {
        // Attach to the file, to get it's type
        try
        {
            // Attaches on each call, so the answer reflects S3 at call time rather than a cached
            // state.
            doAttach();
        } catch (final Exception exc)
        {
            throw new FileSystemException(exc);
        }

        // The empty key exists when a bucket is known; any other key exists when its details were
        // loaded.
        if (this.s3Key.length() == 0)
            return bucket != null;

        return s3Obj != null;
    }


    public void setACL(AccessControlList acl) throws Exception
    {
        // Uses the bucket name, so it works without a loaded bucket model. The attach beforehand
        // refreshes the bucket state.
        doAttach();
        if (s3Key.length() > 0 ) {
            s3Service.putObjectAcl(bucketName, s3Key, acl);
        } else {
            s3Service.putBucketAcl(bucketName, acl);
        }
    }
    
    public AccessControlList getACL() throws ServiceException
    {
        if (s3Key.length() > 0 ) {
            return s3Service.getObjectAcl(bucketName, s3Key);
        } else {
            return s3Service.getBucketAcl(bucketName);
        }
    }
    
    // should only be used in methods that do not change acl e.g. rename object
    private AccessControlList getObjectACL() throws ServiceException
    {
	    // Bucket-level files get null.
	    if (s3Key.length() > 0 ) {
	        return s3Service.getObjectAcl(bucketName, s3Key);
	    }
	    return null;
    }
    
    
    public void updateMetadata() throws ServiceException, Exception
    {
        final AccessControlList acl;
        
        // The ACL is read before the metadata update and applied again after it through setACL, so
        // the object keeps its grants. For the bucket, only the ACL is rewritten.
        if (s3Key.length() > 0) {
            acl = s3Service.getObjectAcl(bucketName, s3Key);
        } else {
            acl = s3Service.getBucketAcl(bucketName);
        }      
            
        if (s3Obj != null)
        {
            s3Service.updateObjectMetadata(bucketName, s3Obj);
        }
        setACL(acl);
    }   
    
    
    public S3Object getS3Object() {
        return s3Obj;
    }
    
    public S3Service getS3Service() {
        return s3Service;
    }
    
}
