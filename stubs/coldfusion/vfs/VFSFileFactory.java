// Stand-in for the host server's class of the same name: turns the paths that the server is given
// into files, VFS URLs into VFile.
package coldfusion.vfs;

import coldfusion.server.StoreService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.UriParser;

public class VFSFileFactory
{
    /** The s3 options of the running application (the server sets them through setFileSystemOptions). */
    public static FileSystemOptions s3Options = new FileSystemOptions();

    /**
     * A VFile for a VFS URL, else a plain File. s3:// goes through the started store service's
     * file system manager, other schemes through Commons VFS's default manager.
     */
    public static File getFileObject(String path) throws IOException
    {
        String scheme = UriParser.extractScheme(path);
        if (scheme == null) {
            return new File(path);
        }
        if (scheme.equals("s3")) {
            FileSystemManager manager = StoreService.getStoreService("s3").getFileSystemManager("s3");
            return new VFile(path, manager.resolveFile(path, s3Options));
        }
        return new VFile(path, VFS.getManager().resolveFile(path));
    }

    /**
     * The content of a VFile or of a local file.
     */
    public static InputStream getInputStream(File file) throws IOException
    {
        if (file instanceof VFile) {
            return ((VFile) file).getFileObject().getContent().getInputStream();
        }
        return new FileInputStream(file);
    }
}
