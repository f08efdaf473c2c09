/*
 * Checks uploads to S3 from a local file, from another S3 object and from another VFS file, as
 * well as RepeatableVFileInputStream's mark and reset. The maxsize command sets the threshold past
 * which a local file is sent as a multipart upload. The multipart test sets it to 0 and puts it
 * back to 5 in finally, so the other tests keep single requests.
 */
package coldfusion.vfs.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.run;

import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jets3t.service.S3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadTest
{
    private static final String B = "s3://AKIDEXAMPLE:s@uploads";

    @TempDir
    Path dir;

    @BeforeAll
    static void bucket() throws Exception
    {
        run("mkdir " + B);
    }

    @Test
    void aLocalFileInOneRequest() throws Exception
    {
        Path file = Files.writeString(dir.resolve("local.txt"), "local text");
        // The content type comes from the target's .html extension, not the source's .txt, and a
        // single-request ETag is 32 hex digits.
        assertEquals("ok", run("put " + file + " " + B + "/local.html"));
        assertEquals("local text", run("cat " + B + "/local.html"));
        String metadata = run("getmeta " + B + "/local.html");
        assertTrue(metadata.contains("content_type=text/html") && metadata.matches(".*ETag=\"[0-9a-f]{32}\".*"), metadata);
    }

    @Test
    void aLocalFilePastTheThresholdGoesMultipart() throws Exception
    {
        // 1536 × 1024 = 1572864 bytes, the size that info is checked for later.
        Path file = Files.write(dir.resolve("big.bin"), new byte[1536 * 1024]);
        // The S3 service is taken from the bucket's file object so that copyFile can be called
        // directly.
        S3Service service = ((S3FileObject) ((VFile) VFSFileFactory.getFileObject(B)).getFileObject()).getS3Service();
        run("maxsize 0");
        try {
            assertEquals("ok", run("put " + file + " " + B + "/big.bin"));
            // An object without a bucket name goes to the bucket given.
            S3FileUploadUtil.copyFile(file.toFile(), new S3Object("given.bin"), service, new S3Bucket("uploads"));
        } finally {
            run("maxsize 5");
        }
        assertTrue(run("info " + B + "/big.bin").contains("size 1572864"));
        // A multipart ETag ends in '-' and the part count, so -1 shows the file went as one part.
        assertTrue(run("getmeta " + B + "/big.bin").matches(".*ETag=\"[0-9a-f]{32}-1\".*"));
        assertTrue(run("info " + B + "/given.bin").contains("size 1572864"));
    }

    @Test
    void anS3FileIsCopiedWithItsMetadata() throws Exception
    {
        run("write " + B + "/source.txt copied");
        run("setmeta " + B + "/source.txt Flavor=mint");
        assertEquals("ok", run("cp " + B + "/source.txt " + B + "/copy.csv"));
        assertEquals("copied", run("cat " + B + "/copy.csv"));
        String metadata = run("getmeta " + B + "/copy.csv");
        // The copy keeps the user metadata and takes its content type from the target's .csv
        // extension.
        assertTrue(metadata.contains("Flavor=mint") && metadata.contains("content_type=text/csv"), metadata);
    }

    @Test
    void anotherVfsFile() throws Exception
    {
        run("write ram:///upload/notes.txt from ram");
        assertEquals("ok", run("cp ram:///upload/notes.txt " + B + "/notes.txt"));
        assertEquals("from ram", run("cat " + B + "/notes.txt"));
    }

    @Test
    void aVFileStreamResetsToItsMark() throws Exception
    {
        run("write ram:///upload/again.txt abcdef");
        RepeatableVFileInputStream in = new RepeatableVFileInputStream((VFile) VFSFileFactory.getFileObject("ram:///upload/again.txt"));
        in.skip(2);
        in.mark(0);
        in.read(new byte[3], 0, 3);
        in.reset();
        // skip 2 and mark put markPoint at 2, and the read takes "cde". reset reopens the content
        // and skips 2, so what remains is "cdef".
        assertEquals("cdef", new String(in.readAllBytes()));
        in.reset();
        // Even after reading to the end, a reset starts again at 'c'.
        assertEquals('c', in.read());
    }

    @Test
    void aMissingLocalFileFails() throws Exception
    {
        Path missing = dir.resolve("missing.txt");
        // The IOException from opening the missing file is printed with its path and a trailing
        // space.
        assertEquals("java.io.IOException: " + missing + " (No such file or directory) ", run("cp " + missing + " " + B + "/m.txt"));
    }
}
