/*
 * Connects the store layer to Amazon S3 through Commons VFS file objects and JetS3t access control
 * lists. ACLs arrive either as a canned name or as a list of grant maps, and become a JetS3t
 * AccessControlList that is written to an object or used when creating a bucket. Reading an ACL
 * reverses this, producing one map per grant with the same keys. Metadata names are translated
 * between underscore names and S3 header names in both directions through two static maps. The
 * static initializer changes JetS3t's shared canned lists once at class load, and a single lazily
 * built VFS manager is kept in a static field.
 */
package coldfusion.store;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.StoreService;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.vfs.VFile;
import coldfusion.vfs.s3.S3FileObject;
import coldfusion.vfs.s3.S3FileSystem;
import coldfusion.vfs.s3.S3FileSystemConfigBuilder;
import coldfusion.vfs.s3.S3FileUploadUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.cache.NullFilesCache;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.EmailAddressGrantee;
import org.jets3t.service.acl.GrantAndPermission;
import org.jets3t.service.acl.GranteeInterface;
import org.jets3t.service.acl.GroupGrantee;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.model.StorageOwner;

public class S3StoreService extends StoreService
{
    /**
     * Group names accepted under the "group" key of a grant map, matched case-insensitively by
     * getGrantee, and written back by buildAclMap.
     */
    public static final String ALL_USERS = "all";
    public static final String AUTHENTICATED_USERS = "authenticated";
    public static final String LOG_DELIVERY = "log_delivery";
    /**
     * Keys of one grant map. getGrantee checks group first, then email, then id (with an optional
     * displayName), and getGrantPermission reads permission.
     */
    private static final String DISPLAY_NAME = "displayName";
    private static final String EMAIL_ID = "email";
    private static final String ID = "id";
    private static final String GROUP = "group";
    private static final String PERMISSION = "permission";
    
    /**
     * Canned ACL names, compared after the caller's string is lowercased, so "Public_Read" selects
     * PUBLIC_READ.
     */
    public static final String PRIVATE = "private";
    public static final String PUBLIC_READ = "public_read";
    public static final String PUBLIC_READ_WRITE = "public_read_write";
    public static final String AUTHENTICATED_READ = "authenticated_read";
    public static final String AUTHENTICATED_READ_WRITE = "authenticated_read_write";
    
    private static final AccessControlList CANNED_AUTHENTICATED_READ_WRITE = new AccessControlList();
    
    /**
     * Maps underscore names to S3 header names for setMetadata. A key that is not listed here is
     * sent under its own name.
     */
    private static final Map<String, String> metadataKeys = new CaseInsensitiveMap();
    /**
     * Maps header names back to underscore names for getMetadata. Date and ETag have no entry, so
     * they come back under the attribute names the content reports.
     */
    private static final Map<String, String> cfMetadataKeys = new HashMap<String, String>();
    
    private static final String LAST_MODIFIED = "last_modified";
    private static final String CONTENT_DISPOSITION = "content_disposition";
    private static final String CONTENT_ENCODING = "content_encoding";
    private static final String CONTENT_LANGUAGE = "content_language";
    private static final String CONTENT_LENGTH = "content_length";
    private static final String CONTENT_MD5 = "content_md5";
    private static final String CONTENT_TYPE = "content_type";
    private static final String MD5_HASH = "md5_hash";
    private static final String ETAG = "etag";
    private static final String OWNER = "owner";
    private static final String DATE = "date";
    
    /**
     * Set only inside getFileSystemManager, under the class lock, and shared by every instance.
     */
    protected static StandardFileSystemManager s3fsManager;
    
    static {
    	metadataKeys.put(LAST_MODIFIED, "Last-Modified");
    	metadataKeys.put(DATE, "Date");
    	metadataKeys.put(CONTENT_DISPOSITION, "Content-Disposition");
    	metadataKeys.put(CONTENT_ENCODING, "Content-Encoding");
    	metadataKeys.put(CONTENT_LANGUAGE, "Content-Language");
    	metadataKeys.put(CONTENT_LENGTH, "Content-Length");
    	metadataKeys.put(CONTENT_MD5, "Content-MD5");
    	metadataKeys.put(CONTENT_TYPE, "Content-Type");
    	metadataKeys.put(ETAG, "ETag");
    	metadataKeys.put(MD5_HASH, "md5-hash");
        
        cfMetadataKeys.put("Last-Modified", LAST_MODIFIED);
        cfMetadataKeys.put("Content-Disposition", CONTENT_DISPOSITION);
        cfMetadataKeys.put("Content-Encoding", CONTENT_ENCODING);
        cfMetadataKeys.put("Content-Language", CONTENT_LANGUAGE);
        cfMetadataKeys.put("Content-Length", CONTENT_LENGTH);
        cfMetadataKeys.put("Content-MD5", CONTENT_MD5);
        cfMetadataKeys.put("Content-Type", CONTENT_TYPE);
        cfMetadataKeys.put("md5-hash", MD5_HASH);
        
        // Built once at class load. Every request naming authenticated_read_write gets a copy of its
        // grants.
        CANNED_AUTHENTICATED_READ_WRITE.grantPermission(GroupGrantee.AUTHENTICATED_USERS, Permission.PERMISSION_READ);
        // Holds the two authenticated-users grants. buildAccessControlList copies them rather than
        // returning this list.
        CANNED_AUTHENTICATED_READ_WRITE.grantPermission(GroupGrantee.AUTHENTICATED_USERS, Permission.PERMISSION_WRITE);
        
        // JetS3t's canned lists carry no grants, and putObjectAcl and putBucketAcl send them as ACL
        // documents, so they get the group grants that their names stand for here. createBucket
        // still sends them as the x-amz-acl header.
        AccessControlList.REST_CANNED_PUBLIC_READ.grantPermission(GroupGrantee.ALL_USERS, Permission.PERMISSION_READ);
        AccessControlList.REST_CANNED_PUBLIC_READ_WRITE.grantPermission(GroupGrantee.ALL_USERS, Permission.PERMISSION_READ);
        AccessControlList.REST_CANNED_PUBLIC_READ_WRITE.grantPermission(GroupGrantee.ALL_USERS, Permission.PERMISSION_WRITE);
        // REST_CANNED_PRIVATE gets no grants, so applying "private" writes an ACL that has only an
        // owner and no grant entries.
        AccessControlList.REST_CANNED_AUTHENTICATED_READ.grantPermission(GroupGrantee.AUTHENTICATED_USERS, Permission.PERMISSION_READ);
    }
    
    /**
     * Replaces the object's whole ACL. A null ACL value, or an empty list, returns without any
     * request. An ACL value that cannot be parsed throws its own exception before the try block,
     * so it is not wrapped in StoreOperationException.
     */
    @Override
    public void setAccessControlList(String url, VFile vfile, Object aclObj)
    {
        S3FileObject fileObject = (S3FileObject) vfile.getFileObject();
        S3FileSystem fileSystem = (S3FileSystem) fileObject.getFileSystem();
        AccessControlList acl = buildAccessControlList(aclObj);
        
        if (acl == null) {
            return;
        }
        try {
            AccessControlList oldACL = fileObject.getACL();
            // The current owner is kept. The account owner is used only when the object reports no
            // ACL.
            StorageOwner aclOwner = oldACL !=  null ? oldACL.getOwner() : fileSystem.getAccountOwner();
            // A canned list is one instance shared by every request, so the owner goes on a copy
            // of its grants.
            AccessControlList ownedAcl = new AccessControlList();
            // For "public_read" the copy gets one grant (all users, READ) and then this object's
            // owner.
            ownedAcl.grantAllPermissions(acl.getGrantAndPermissions());
            ownedAcl.setOwner(aclOwner);
            fileObject.setACL(ownedAcl);
        }
        catch (Exception e) {
            throw new StoreService.StoreOperationException(e);
        }
    }
    
    /**
     * Dispatches on the runtime type. Null gives null, and a String is lowercased before matching.
     * A List becomes explicit grants, and any other type throws InvalidACLObjectException.
     */
    private AccessControlList buildAccessControlList(Object acl)
    {
        if (acl == null) {
            return null;
        }
        if(acl instanceof String){
            String aclString = ((String)acl).toLowerCase();
            return buildAccessControlList(aclString);
        }else if (acl instanceof List){
            return buildAccessControlList((List)acl);
        }else{
            throw new InvalidACLObjectException();
        }
    }
    
    /**
     * Returns JetS3t's shared static instances for four of the names, and a fresh list only for
     * authenticated_read_write. An unknown name throws InvalidAccessControlException carrying the
     * lowercased text.
     */
    private AccessControlList buildAccessControlList(String aclString){
        if (aclString.equals(PRIVATE)) {
            return AccessControlList.REST_CANNED_PRIVATE;
        }else if (aclString.equals(PUBLIC_READ)) {
            return AccessControlList.REST_CANNED_PUBLIC_READ;
        }else if (aclString.equals(PUBLIC_READ_WRITE)) {
            return AccessControlList.REST_CANNED_PUBLIC_READ_WRITE;
        }else if (aclString.equals(AUTHENTICATED_READ)) {
            return AccessControlList.REST_CANNED_AUTHENTICATED_READ;
        }else if (aclString.equals(AUTHENTICATED_READ_WRITE)) {
            // JetS3t has no canned authenticated read-write list, so each caller gets a copy of the
            // grants of the static one built at class load, as its owner is set.
            AccessControlList acl = new AccessControlList();
            acl.grantAllPermissions(CANNED_AUTHENTICATED_READ_WRITE.getGrantAndPermissions());
            return acl;
        }else{
            throw new InvalidAccessControlException(aclString);
        }
    }
    
    /**
     * Null or empty yields null, which tells callers to skip the update. Otherwise there is one
     * grant per element, in list order.
     */
    private AccessControlList buildAccessControlList(List aclList){
        if(aclList == null || aclList.size() == 0){
            return null;
        }  
        AccessControlList acl = new AccessControlList();
        GrantAndPermission grants[] = getACLGrants(aclList);
        acl.grantAllPermissions(grants);
        return acl;
    }
    
    /**
     * Each element is cast to Map, so a non-map element throws ClassCastException. The array
     * length equals the list size.
     */
    private GrantAndPermission[] getACLGrants(List aclList){
        GrantAndPermission grants[] = new GrantAndPermission[aclList.size()];
        for (int i=0; i<aclList.size(); i++) {
            Map aclMap = (Map)aclList.get(i);
            grants[i] = getGrantPermission(aclMap);
        }
        return grants;
    }
    
    /**
     * The grantee is resolved before the permission, so a bad grantee is reported ahead of a bad
     * permission. "read" is uppercased to "READ" before parsing, and a null parse result throws
     * InvalidPermissionException with the original text.
     */
    private GrantAndPermission getGrantPermission(Map aclMap) {
    	String permissions = (String) aclMap.get(PERMISSION);
    	GranteeInterface grantee = getGrantee(aclMap);
    	Permission permission = Permission.parsePermission(permissions.toUpperCase());
    	if(permission == null){
    		throw new InvalidPermissionException(permissions);
    	}
    	return new GrantAndPermission(grantee, permission);
    }
    
    /**
     * A present group key decides the grantee even when email or id is also given, and an unknown
     * group name throws InvalidS3GroupException. Next comes email. An id is used only when neither
     * is present, and its displayName may be null. With none of the three keys,
     * InvalidS3UserGroupException is thrown.
     */
    private GranteeInterface getGrantee(Map aclMap){
    	String group = (String) aclMap.get(GROUP);
    	if (group != null){
    		if(group.equalsIgnoreCase(ALL_USERS)){
    			return GroupGrantee.ALL_USERS;
    		}else if(group.equalsIgnoreCase(AUTHENTICATED_USERS)){
    			return GroupGrantee.AUTHENTICATED_USERS;
    		}else if(group.equalsIgnoreCase(LOG_DELIVERY)){
    			return GroupGrantee.LOG_DELIVERY;
    		}else {
    			throw new InvalidS3GroupException();
    		}
    	}
    	
    	String emailId = (String) aclMap.get(EMAIL_ID);
    	if (emailId != null){
    		return new EmailAddressGrantee(emailId);
    	}else{
    		String displayName = (String) aclMap.get(DISPLAY_NAME);
        	String id = (String) aclMap.get(ID);
        	if (id != null){
        		CanonicalGrantee grantee = new CanonicalGrantee(id);
        		grantee.setDisplayName(displayName);
        		return grantee;
        	}else{
        		throw new InvalidS3UserGroupException();
        	}
    	}
    }
    
    /**
     * Returns a list with one map per grant, or an empty list when the object has no ACL or the
     * ACL has no grants. Only ServiceException from the fetch is wrapped.
     */
    @Override
    public Object getAccessControlList(String url, VFile vfile)
    {
        S3FileObject fileObject = (S3FileObject) vfile.getFileObject();
        List aclList = new ArrayList();
        AccessControlList acl;
        try{
            acl =  fileObject.getACL();
        }catch(ServiceException e){
            throw new StoreService.StoreOperationException(e);
        }
        
        if (acl != null) {
            GrantAndPermission grants[] = acl.getGrantAndPermissions();
            if (grants != null){
                for (int i=0; i<grants.length; i++) {
                    // The keys written here are the ones getGrantee and getGrantPermission read,
                    // so a map from this list can be passed back to setAccessControlList.
                    Map aclMap = new CaseInsensitiveMap();
                    GrantAndPermission grant = grants[i];
                    GranteeInterface grantee = grant.getGrantee();
                    buildAclMap(grantee, aclMap);
                    aclMap.put(PERMISSION, grant.getPermission().toString());
                    aclList.add(aclMap);
                }
            }
        }
        return aclList;
    }
    
    /**
     * The id key always holds the grantee identifier. Group grantees also get a group name, but
     * only when they equal one of the three known groups; any other group gets id alone. Email
     * grantees repeat the identifier under email, and canonical grantees add displayName.
     */
    private void buildAclMap(GranteeInterface grantee, Map aclMap){
        aclMap.put(ID, grantee.getIdentifier());
        if(grantee instanceof GroupGrantee){
            if (grantee.equals(GroupGrantee.ALL_USERS)){
                aclMap.put(GROUP, ALL_USERS);
            }
            if (grantee.equals(GroupGrantee.AUTHENTICATED_USERS)){
                aclMap.put(GROUP, AUTHENTICATED_USERS);
            }
            if (grantee.equals(GroupGrantee.LOG_DELIVERY)){
                aclMap.put(GROUP, LOG_DELIVERY);
            }
        }else if(grantee instanceof EmailAddressGrantee){
            aclMap.put(EMAIL_ID, grantee.getIdentifier());
        }else if(grantee instanceof CanonicalGrantee){
            aclMap.put(DISPLAY_NAME, ((CanonicalGrantee) grantee).getDisplayName());
        }
    }
    
    /**
     * Appends grants to the existing ACL instead of replacing it, so the current owner and grants
     * stay. A non-list value throws InvalidACLObjectException, and an empty list makes no request.
     */
    @Override
    public void addAccessControlList(String url, VFile vfile, Object aclObj)
    {
        if(!(aclObj instanceof List)){
            throw new InvalidACLObjectException();
        }
        List aclList = (List)aclObj;
        if (aclList.size() == 0) {
            return;
        }

        S3FileObject fileObject = (S3FileObject) vfile.getFileObject();
        // Grants are parsed before the ACL is fetched, so a malformed entry fails before any call
        // to S3.
        GrantAndPermission grants[] = getACLGrants(aclList);
        try {
            AccessControlList acl = fileObject.getACL();
            acl.grantAllPermissions(grants);
            fileObject.setACL(acl);
        }
        catch (Exception e) {
            throw new StoreService.StoreOperationException(e);
        }
    }
    
    /**
     * Each key is renamed through metadataKeys and set as a content attribute, then one
     * updateMetadata call sends them all. For example, content_type is sent as Content-Type, and a
     * key with no entry, such as x-note, keeps its name. A null map changes nothing and sends no
     * update.
     */
    @Override
    public void setMetadata(String url, VFile vfile, Map metadata)
    {
        S3FileObject fileObject = (S3FileObject) vfile.getFileObject();
        try {
            FileContent content = fileObject.getContent();
            if (metadata != null) {
                Iterator keys = metadata.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object value = metadata.get(key);
                    String s3KeyName = metadataKeys.get(key);
                    s3KeyName = s3KeyName == null ? key : s3KeyName;
                    content.setAttribute(s3KeyName, value);
                }
                fileObject.updateMetadata();
            }
        }
        catch (Exception e) {
            throw new StoreService.StoreOperationException(e);
        }
    }
    
    /**
     * Same as the three-argument form with the existence check on.
     */
    @Override
    public Map getMetadata(String url, VFile vfile)
    {
        return getMetadata(url, vfile, true);
    }
    
    /**
     * With checkExists true, a missing object yields an empty map. With false, the existence call
     * is skipped and the content is read directly. Only FileSystemException is wrapped.
     */
    @Override
    public Map getMetadata(String url, VFile vfile, boolean checkExists)
    {
        S3FileObject fileObject = (S3FileObject) vfile.getFileObject();
        Map map = new CaseInsensitiveMap();
        try{
        	if(!checkExists || fileObject.exists()){
        		FileContent content = fileObject.getContent();
                Map attributes = content.getAttributes();
                Iterator keys = attributes.keySet().iterator();
                while(keys.hasNext()){
                    String keyName = (String) keys.next();
                    // Content-Type becomes content_type, while ETag has no entry and stays ETag.
                    String cfkeyName = cfMetadataKeys.get(keyName);
                    cfkeyName = cfkeyName == null ? keyName : cfkeyName;
                    map.put(cfkeyName, attributes.get(keyName));
                }
                StorageOwner owner = fileObject.getOwner();
                if(owner != null){
                	// Stored under the owner key as the display name only. Nothing is added when
                	// the object reports no owner.
                	map.put(OWNER, owner.getDisplayName());
                }
                // Folder-type objects also get their bucket location under the location key.
                if(fileObject.getType() == FileType.FOLDER){
                	map.put("location", fileObject.getBucketLocation());
                }
        	}
        	return map;
        }catch(FileSystemException e){
            throw new StoreService.StoreOperationException(e);
        }
    }
    
    /**
     * A null ACL value gives a null list, which is passed on to createBucket as is. Parsing
     * happens inside the try block, so here an invalid ACL value arrives wrapped in
     * StoreOperationException.
     */
    @Override
    public void createBucket(VFile file, String location, Object acl)
    {
        S3FileObject fileObject = (S3FileObject) file.getFileObject();
        S3FileSystem fileSystem = (S3FileSystem) fileObject.getFileSystem();
        
        try {
            AccessControlList s3Acl = buildAccessControlList(acl);
            if(s3Acl != null){
                // The account owner is set on the built list before the bucket exists, since there
                // is no current ACL to take an owner from.
                s3Acl.setOwner(fileSystem.getAccountOwner());
            }
            fileSystem.createBucket(location, s3Acl);
        }catch (Exception e) {
            throw new StoreService.StoreOperationException(e);
        }
    }
    
    /**
     * Carries the permission text that could not be parsed, unchanged in case.
     */
    public static class InvalidPermissionException extends ApplicationException {
    	public InvalidPermissionException(String permissions){
    		perms = permissions;
    	}
        public String perms;
    }
    
    /**
     * Carries the lowercased canned name that matched none of the five names.
     */
    public static class InvalidAccessControlException extends ApplicationException {
    	public InvalidAccessControlException(String aclString){
    		this.aclString = aclString;
    	}
        public String aclString;
    }
    
    /**
     * Thrown when a grant map has no group, email or id key.
     */
    public static class InvalidS3UserGroupException extends ApplicationException {
    }
    
    /**
     * Thrown when the group value is not one of the three accepted names.
     */
    public static class InvalidS3GroupException extends ApplicationException {
    }
    
    /**
     * Thrown when an ACL value is neither a String nor a List, or when addAccessControlList gets a
     * non-list value.
     */
    public static class InvalidACLObjectException extends ApplicationException {
    }

    @Override
    public boolean isInstanceOfS3FileObject(Object obj) {
        if(obj != null && obj instanceof S3FileObject){
            return true;
        }
        return false;
    }

    @Override
    public void copyFile(File dataFile, VFile dest) throws IOException {
        S3FileUploadUtil.copyFile(dataFile, dest);
    }

    @Override
    public String[] doListChildren(Object obj) throws Exception{
        return ((S3FileObject)obj).doListChildren();
    }

    @Override
    public void setFileSystemOptions(FileSystemOptions fso,
            String accessKeyId, String secretAccessKey, String defaultLocation, boolean enableDefaultCredentialProviderChain) {
        S3FileSystemConfigBuilder configBuilder = S3FileSystemConfigBuilder.getInstance();
        configBuilder.setAccessKeyID(fso, accessKeyId);
        configBuilder.setSecretAccessKey(fso, secretAccessKey);
        configBuilder.setDefaultLocation(fso, defaultLocation);
        configBuilder.setCredentialProviderChain(fso, enableDefaultCredentialProviderChain);
    }

    @Override
    public void setUploaderMaxSize(Object multipartFileSize) {
        S3FileUploadUtil.SIMPLE_UPLOADER_MAX_FILE_SIZE 
                = coldfusion.runtime.Cast._int(multipartFileSize, false);
    }

    @Override
    public boolean isSchemeSupported(String scheme) {
        return getFileSystemManager(scheme).hasProvider(scheme);
    }

    @Override
    public StandardFileSystemManager getFileSystemManager(String scheme) {
        // The manager is built once, under the class's lock, and kept in a static field shared by
        // every instance only once its init succeeds. The scheme argument does not choose a
        // manager; it only matters to the caller's provider check.
        synchronized (S3StoreService.class) {
            if(s3fsManager != null){
                return s3fsManager;
            }
            StandardFileSystemManager manager = new StandardFileSystemManager();
            try{
                // Providers come from the META-INF/vfs-providers.xml resource visible to this
                // class's loader.
                manager.setConfiguration(
                        this.getClass()
                        .getClassLoader()
                        .getResource("META-INF/vfs-providers.xml"));
                // NullFilesCache keeps no resolved file objects, so each lookup resolves the file
                // again.
                manager.setFilesCache(new NullFilesCache());
                manager.init();
            }catch(FileSystemException e){
                // On failure the field stays null, so the next call tries to build a manager
                // again.
                throw new coldfusion.tagext.io.FileTag.SingleFileOperationException("create", e, "");
            }
            s3fsManager = manager;
            return s3fsManager;
        }
    }
}
