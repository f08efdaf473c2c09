/*
 * Checks metadata through setmeta and getmeta. Standard property names are case-insensitive and
 * print in lower case, other names keep their case, a bucket reports its location and owner, and
 * setting metadata leaves an object's ACL as it was.
 */
package coldfusion.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.lines;
import static standin.StandIns.run;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetadataTest
{
    private static final String B = "s3://AKIDEXAMPLE:s@meta";

    @BeforeAll
    static void bucket() throws Exception
    {
        run("mkdir " + B);
    }

    @Test
    void setThenGetOnAnObject() throws Exception
    {
        run("write " + B + "/doc.txt text");
        // CONTENT_TYPE prints as content_type while Color keeps its case; content_length=4 is the
        // length of "text".
        assertEquals("ok", run("setmeta " + B + "/doc.txt CONTENT_TYPE=text/csv content_disposition=attachment Color=blue"));
        String metadata = run("getmeta " + B + "/doc.txt");
        for (String entry : new String[] {"Color=blue", "content_disposition=attachment", "content_length=4",
                "content_type=text/csv", "owner=owner-AKIDEXAMPLE"}) {
            assertTrue(metadata.contains(entry), metadata);
        }
        // A missing object gives an empty map, not an error.
        assertEquals("{}", run("getmeta " + B + "/none.txt"));
    }

    @Test
    void aBucketGivesItsOwnerAndLocation() throws Exception
    {
        run("mkbucket s3://AKIDEXAMPLE:s@placed eu-west-1");
        // Another secret gives another file system, which reads the bucket from S3.
        String metadata = run("getmeta s3://AKIDEXAMPLE:t@placed");
        assertTrue(metadata.contains("location=eu-west-1") && metadata.contains("owner=owner-AKIDEXAMPLE"), metadata);
    }

    @Test
    void settingMetadataKeepsTheAcl() throws Exception
    {
        run("write " + B + "/kept.txt x");
        run("setacl " + B + "/kept.txt group=all,permission=read;id=id-AKIDOTHER,permission=write");
        Set<String> acl = lines("getacl " + B + "/kept.txt");
        run("setmeta " + B + "/kept.txt Flavor=mint");
        // Both grants set before setmeta must still be there, compared as sets because their order
        // is not fixed.
        assertEquals(acl, lines("getacl " + B + "/kept.txt"));
    }
}
