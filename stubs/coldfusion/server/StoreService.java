// Stand-in for the host server's class of the same name: the service that a store bundle
// registers, with the methods that the server calls on it.
package coldfusion.server;

import coldfusion.server.felix.FelixUtil;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.osgi.framework.ServiceReference;

public abstract class StoreService
{
    /**
     * The started store service that supports the scheme, or null.
     */
    public static StoreService getStoreService(String scheme)
    {
        try {
            ServiceReference[] references = FelixUtil.context.getServiceReferences(StoreService.class.getName(), null);
            for (int i = 0; references != null && i < references.length; i++) {
                StoreService service = (StoreService) FelixUtil.context.getService(references[i]);
                if (service.isSchemeSupported(scheme)) {
                    return service;
                }
            }
            return null;
        } catch (Exception e) {
            throw new StoreOperationException(e);
        }
    }

    public abstract void setAccessControlList(String url, VFile vfile, Object acl);

    public abstract Object getAccessControlList(String url, VFile vfile);

    public abstract void addAccessControlList(String url, VFile vfile, Object acl);

    public abstract void setMetadata(String url, VFile vfile, Map metadata);

    public abstract Map getMetadata(String url, VFile vfile);

    public abstract Map getMetadata(String url, VFile vfile, boolean checkExists);

    public abstract void createBucket(VFile file, String location, Object acl);

    public abstract boolean isInstanceOfS3FileObject(Object obj);

    public abstract void copyFile(File dataFile, VFile dest) throws IOException;

    public abstract String[] doListChildren(Object obj) throws Exception;

    public abstract void setFileSystemOptions(FileSystemOptions fso, String accessKeyId, String secretAccessKey,
            String defaultLocation, boolean enableDefaultCredentialProviderChain);

    public abstract void setUploaderMaxSize(Object multipartFileSize);

    public abstract boolean isSchemeSupported(String scheme);

    public abstract FileSystemManager getFileSystemManager(String scheme);

    public static class StoreOperationException extends RuntimeException
    {
        public StoreOperationException(Exception cause)
        {
            super(cause.getMessage(), cause);
        }
    }
}
