/*
 * Exercises file operations through the example's commands: write, cat, append, info, ls, find,
 * rm, mv and mkdir. Most tests share one bucket made once in setup but use their own keys. The
 * bucket tests use buckets of their own, so results do not depend on the order in which tests run.
 */
package coldfusion.vfs.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.run;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FilesTest
{
    private static final String B = "s3://AKIDEXAMPLE:s@files";

    @BeforeAll
    static void bucket() throws Exception
    {
        run("mkdir " + B);
    }

    @Test
    void writeThenRead() throws Exception
    {
        assertEquals("ok", run("write " + B + "/a.txt hello"));
        assertEquals("hello", run("cat " + B + "/a.txt"));
        // A second write replaces the content rather than adding to it.
        assertEquals("ok", run("write " + B + "/a.txt again"));
        assertEquals("again", run("cat " + B + "/a.txt"));
    }

    @Test
    void appendGoesAfterTheContent() throws Exception
    {
        run("append " + B + "/log.txt one");
        run("append " + B + "/log.txt two");
        // The first append creates the object; the second reads "one" back before writing, which
        // gives "onetwo".
        assertEquals("onetwo", run("cat " + B + "/log.txt"));
    }

    @Test
    void info() throws Exception
    {
        run("write " + B + "/i.txt 12345");
        // Only the start of the output is checked because the modified time varies; the year
        // begins with 20.
        assertTrue(run("info " + B + "/i.txt").startsWith("exists true, type file, s3 true, size 5, modified 20"));
        // A missing object reports size -1.
        assertTrue(run("info " + B + "/none.txt").startsWith("exists false, type file, s3 true, size -1"));
        // A bucket is a folder and prints neither a size nor a time.
        assertEquals("exists true, type folder, s3 true", run("info " + B));
    }

    @Test
    void listAndFindAFolderWithOrWithoutATrailingSlash() throws Exception
    {
        run("write " + B + "/dir/b.txt b");
        run("write " + B + "/dir/c.csv c");
        assertEquals("[dir/b.txt, dir/c.csv]", run("ls " + B + "/dir"));
        assertEquals("[dir/b.txt, dir/c.csv]", run("ls " + B + "/dir/"));
        // A trailing slash makes no difference. ls gives keys without a leading slash, while find
        // gives paths with one and keeps only the .txt match.
        assertEquals("[/dir/b.txt]", run("find " + B + "/dir txt"));
        assertEquals("[/dir/b.txt]", run("find " + B + "/dir/ txt"));
    }

    @Test
    void deleteAnObjectThenItsBucket() throws Exception
    {
        String bucket = "s3://AKIDEXAMPLE:s@gone";
        run("mkdir " + bucket);
        run("write " + bucket + "/x.txt x");
        // A bucket that still holds an object is not deleted.
        assertEquals("exists true, deleted false", run("rm " + bucket));
        assertEquals("exists true, deleted true", run("rm " + bucket + "/x.txt"));
        // A missing object's modified time prints as -1 ms from the epoch.
        assertEquals("exists false, type file, s3 true, size -1, modified 1969-12-31T23:59:59.999Z", run("info " + bucket + "/x.txt"));
        assertEquals("exists true, deleted true", run("rm " + bucket));
        assertEquals("exists false, type folder, s3 true", run("info " + bucket));
    }

    @Test
    void renameKeepsTheAcl() throws Exception
    {
        run("write " + B + "/from.txt moved");
        run("setacl " + B + "/from.txt group=all,permission=read");
        assertEquals("ok", run("mv " + B + "/from.txt " + B + "/to.txt"));
        assertEquals("moved", run("cat " + B + "/to.txt"));
        assertTrue(run("info " + B + "/from.txt").startsWith("exists false"));
        // mv keeps both the content and the public-read grant, and the source no longer exists.
        assertEquals("{group=all, id=http://acs.amazonaws.com/groups/global/AllUsers, permission=READ}", run("getacl " + B + "/to.txt"));
    }

    @Test
    void createTheBucket() throws Exception
    {
        String bucket = "s3://AKIDEXAMPLE:s@made";
        // A bucket that has not been made yet still reports the folder type.
        assertEquals("exists false, type folder, s3 true", run("info " + bucket));
        assertEquals("ok", run("mkdir " + bucket));
        assertEquals("exists true, type folder, s3 true", run("info " + bucket));
        assertEquals("[]", run("ls " + bucket));
    }

    @Test
    void listingABucketThatDoesNotExistFails() throws Exception
    {
        assertEquals("org.jets3t.service.S3ServiceException: The action listObjects cannot be performed with an invalid bucket: null",
                run("ls s3://AKIDEXAMPLE:s@nosuch"));
        // ls on a missing bucket prints JetS3t's exception, and find refuses the bucket as not a
        // folder.
        assertTrue(run("find s3://AKIDEXAMPLE:s@nosuch txt").contains("because it is not a folder"));
    }
}
