/*
 * Reads a VFile's content while counting the bytes consumed since the last mark, so that a reset
 * can reopen the content and skip forward to the mark without buffering anything. mark folds that
 * count into markPoint, which is the mark's offset from the start of the content. reset reopens
 * the content and skips markPoint bytes. read and skip add to the count, and a reset before any
 * mark goes back to the start.
 */
package coldfusion.vfs.s3;

import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.IOException;
import java.io.InputStream;

import org.jets3t.service.io.InputStreamWrapper;
import org.jets3t.service.io.UnrecoverableIOException;

/**
 * The content of a VFile as a stream that can be marked, reset and sent again. A reset reopens
 * the content and skips to the mark, as JetS3t's RepeatableFileInputStream does for a File.
 */
public class RepeatableVFileInputStream extends InputStream implements InputStreamWrapper
{
    private final VFile file;
    private InputStream in;
    private long markPoint = 0;
    private long bytesReadPastMarkPoint = 0;

    public RepeatableVFileInputStream(VFile file) throws IOException
    {
        this.file = file;
        this.in = VFSFileFactory.getInputStream(file);
    }

    public long skip(long toSkip) throws IOException
    {
        long skipped = in.skip(toSkip);
        bytesReadPastMarkPoint += skipped;
        return skipped;
    }

    public void reset() throws IOException
    {
        try {
            in.close();
            in = VFSFileFactory.getInputStream(file);
            // skipNBytes throws if the reopened content is shorter than markPoint; like a failed
            // reopen, that becomes an UnrecoverableIOException.
            in.skipNBytes(markPoint);
            bytesReadPastMarkPoint = 0;
        } catch (IOException e) {
            throw new UnrecoverableIOException("Input stream is not repeatable: " + e.getMessage());
        }
    }

    public boolean markSupported()
    {
        return true;
    }

    /**
     * readlimit is ignored because reset rereads from the source, so the mark holds however far
     * the stream reads. For example, skip 2, mark, read 3, reset leaves markPoint at 2, so reading
     * resumes at the third byte.
     */
    public void mark(int readlimit)
    {
        markPoint += bytesReadPastMarkPoint;
        bytesReadPastMarkPoint = 0;
    }

    public int available() throws IOException
    {
        return in.available();
    }

    public void close() throws IOException
    {
        in.close();
    }

    public int read() throws IOException
    {
        int b = in.read();
        if (b != -1) {
            bytesReadPastMarkPoint++;
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int count = in.read(buffer, offset, length);
        if (count > 0) {
            bytesReadPastMarkPoint += count;
        }
        return count;
    }

    /**
     * After a reset this returns a new stream, and a stream returned earlier has been closed.
     */
    public InputStream getWrappedInputStream()
    {
        return in;
    }
}
