/*
 * Checks how S3FileNameParser splits an s3 URI into access key, secret, bucket and path, and how
 * the path is decoded and typed.
 */
package coldfusion.vfs.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.commons.vfs2.FileType;
import org.junit.jupiter.api.Test;

class S3FileNameParserTest
{
    private static S3FileName parse(String uri) throws Exception
    {
        // Parsed with no base name and no context; the cast is needed because parseUri returns a
        // general FileName.
        return (S3FileName) S3FileNameParser.getInstance().parseUri(null, null, uri);
    }

    @Test
    void keyAndSecretComeFromTheUrlSplitAtTheFirstColon() throws Exception
    {
        // Only the first ':' ends the key, so the secret may contain colons.
        S3FileName name = parse("s3://AK:se:cret@bucket/dir/a.txt");
        assertEquals("AK", name.getAccessKeyId());
        assertEquals("se:cret", name.getSecretAccessKey());
        assertEquals("bucket", name.getBucket());
        assertEquals("/dir/a.txt", name.getPath());
        assertEquals(FileType.FILE, name.getType());
    }

    @Test
    void withoutCredentialsOrWithoutASecret() throws Exception
    {
        S3FileName name = parse("s3://bucket/a.txt");
        assertNull(name.getAccessKeyId());
        assertNull(name.getSecretAccessKey());
        assertEquals("bucket", name.getBucket());
        // A ':' and then an '@' in the path are no credentials.
        name = parse("s3://bucket/a:b@c.txt");
        assertNull(name.getAccessKeyId());
        assertEquals("bucket", name.getBucket());
        assertEquals("/a:b@c.txt", name.getPath());

        // A key without a secret keeps its bucket when the root name is parsed again.
        S3FileName root = parse(parse("s3://AK:@bucket/a.txt").getRootURI());
        assertEquals("AK", root.getAccessKeyId());
        assertNull(root.getSecretAccessKey());
        assertEquals("bucket", root.getBucket());
    }

    @Test
    void percentEscapesAreDecodedAndATrailingSlashGivesAFolder() throws Exception
    {
        // %20 decodes to a space and %2B to a plus.
        assertEquals("/my file+1.txt", parse("s3://bucket/my%20file%2B1.txt").getPath());
        S3FileName folder = parse("s3://bucket/dir/");
        assertEquals(FileType.FOLDER, folder.getType());
        // The trailing slash makes the name a folder and is dropped from the path.
        assertEquals("/dir", folder.getPath());
        assertEquals("txt", parse("s3://bucket/dir/b.txt").getExtension());
    }
}
