// Stand-in for the host server's class of the same name: a java.io.File that wraps a VFS file.
package coldfusion.vfs;

import java.io.File;

import org.apache.commons.vfs2.FileObject;

public class VFile extends File
{
    private final FileObject fileObject;

    public VFile(String url, FileObject fileObject)
    {
        super(url);
        this.fileObject = fileObject;
    }

    public FileObject getFileObject()
    {
        return fileObject;
    }

    /**
     * The size of the VFS file's content, or 0 when it has none.
     */
    public long length()
    {
        try {
            return fileObject.getContent().getSize();
        } catch (Exception e) {
            return 0L;
        }
    }
}
