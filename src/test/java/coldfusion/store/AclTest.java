/*
 * Checks ACLs through the example's getacl, setacl and addacl commands on one object and its
 * bucket, plus bucket creation with a location and an ACL. Grants are written as comma-separated
 * fields, with ';' between grants, or as a canned name. getacl prints one grant per line in no set
 * order, so most checks compare sets from lines.
 */
package coldfusion.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.StandIns.lines;
import static standin.StandIns.run;

import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AclTest
{
    private static final String B = "s3://AKIDEXAMPLE:s@acls";
    private static final String O = B + "/o.txt";
    private static final String OWNER = "{displayName=owner-AKIDEXAMPLE, id=id-AKIDEXAMPLE, permission=FULL_CONTROL}";
    /**
     * These are prefixes: a test appends the permission and the closing brace, as in ALL +
     * "READ}".
     */
    private static final String ALL = "{group=all, id=http://acs.amazonaws.com/groups/global/AllUsers, permission=";
    private static final String AUTHENTICATED = "{group=authenticated, id=http://acs.amazonaws.com/groups/global/AuthenticatedUsers, permission=";
    private static final String OTHER = "{displayName=owner-AKIDOTHER, id=id-AKIDOTHER, permission=WRITE}";
    private static final String EMAIL = "{email=a@b.c, id=a@b.c, permission=READ_ACP}";

    @BeforeAll
    static void object() throws Exception
    {
        run("mkdir " + B);
        run("write " + O + " data");
    }

    @Test
    void setGrantsThenGetThem() throws Exception
    {
        assertEquals(OWNER, run("getacl " + O));
        // setacl replaces the whole ACL, so the owner's grant is gone afterwards; lower-case
        // permission names come back upper-case.
        assertEquals("ok", run("setacl " + O + " group=all,permission=read;id=id-AKIDOTHER,permission=write;email=a@b.c,permission=read_acp"));
        assertEquals(Set.of(ALL + "READ}", EMAIL, OTHER), lines("getacl " + O));
        run("setacl " + B + " group=authenticated,permission=read");
        assertEquals(AUTHENTICATED + "READ}", run("getacl " + B));
    }

    @Test
    void addedGrantsJoinTheOldOnes() throws Exception
    {
        run("write " + B + "/add.txt x");
        run("setacl " + B + "/add.txt group=all,permission=read");
        // addacl keeps the earlier public-read grant and adds the new one, so both are in the set.
        assertEquals("ok", run("addacl " + B + "/add.txt id=id-AKIDOTHER,permission=write"));
        assertEquals(Set.of(ALL + "READ}", OTHER), lines("getacl " + B + "/add.txt"));
    }

    @Test
    void cannedNamesCarryTheirGroupGrants() throws Exception
    {
        // Each row holds a canned name, then the grants it should leave. The mixed case of
        // Public_Read_Write shows that case does not matter. For private, the expected "" matches
        // getacl printing an empty line, which lines turns into {""}.
        String[][] canned = {
            {"public_read", ALL + "READ}"},
            {"Public_Read_Write", ALL + "READ}", ALL + "WRITE}"},
            {"authenticated_read", AUTHENTICATED + "READ}"},
            {"authenticated_read_write", AUTHENTICATED + "READ}", AUTHENTICATED + "WRITE}"},
            {"private", ""}};
        for (String[] name : canned) {
            assertEquals("ok", run("setacl " + O + " " + name[0]));
            // copyOfRange drops the name and keeps the expected grants, and the name serves as the
            // failure message.
            assertEquals(Set.of(Arrays.copyOfRange(name, 1, name.length)), lines("getacl " + O), name[0]);
        }
        run("setacl " + B + " public_read");
        assertEquals(ALL + "READ}", run("getacl " + B));
    }

    @Test
    void createBucketInALocationWithAnAcl() throws Exception
    {
        // A canned name goes as the x-amz-acl header, which keeps the owner's grant.
        assertEquals("ok", run("mkbucket s3://AKIDEXAMPLE:s@located EU public_read"));
        assertEquals(Set.of(OWNER, ALL + "READ}"), lines("getacl s3://AKIDEXAMPLE:s@located"));
        // The regex keeps only the value after location= from the printed metadata map.
        assertEquals("EU", run("getmeta s3://AKIDEXAMPLE:s@located").replaceAll(".*location=(.*)}", "$1"));
        assertEquals("ok", run("mkbucket s3://AKIDEXAMPLE:s@granted us-west-1 id=id-AKIDOTHER,permission=write"));
        // With explicit grants instead of a canned name, the bucket's ACL holds just those grants
        // and no owner grant.
        assertEquals(OTHER, run("getacl s3://AKIDEXAMPLE:s@granted"));
    }

    @Test
    void mistakesInAclsAreRejected() throws Exception
    {
        // A failure prints the exception's class, a nested class of S3StoreService, followed by
        // its null message.
        String errors = "coldfusion.store.S3StoreService$Invalid";
        run("write " + B + "/bad.txt x");
        Set<String> acl = lines("getacl " + B + "/bad.txt");
        assertEquals(errors + "AccessControlException: null", run("setacl " + B + "/bad.txt bogus"));
        assertEquals(errors + "PermissionException: null", run("setacl " + B + "/bad.txt group=all,permission=fly"));
        assertEquals(errors + "S3GroupException: null", run("setacl " + B + "/bad.txt group=martians,permission=read"));
        assertEquals(errors + "S3UserGroupException: null", run("setacl " + B + "/bad.txt displayName=x,permission=read"));
        // addacl refuses a canned name that setacl accepts.
        assertEquals(errors + "ACLObjectException: null", run("addacl " + B + "/bad.txt public_read"));
        // An empty list "[]" is accepted by both commands. The last check shows that neither it
        // nor the rejected calls changed the ACL.
        assertEquals("ok", run("setacl " + B + "/bad.txt []"));
        assertEquals("ok", run("addacl " + B + "/bad.txt []"));
        assertEquals(acl, lines("getacl " + B + "/bad.txt"));
    }
}
