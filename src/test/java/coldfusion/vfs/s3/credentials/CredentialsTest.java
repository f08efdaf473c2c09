/*
 * Tests where S3 keys come from: the URL, the file-system options, or a chain of system
 * properties, the default profile files, the container endpoint and the EC2 instance-metadata
 * endpoint. Each test gets its own home directory, an HTTP proxy on the loopback host, and both
 * endpoints on a port that yields no keys. Afterwards the system properties are restored and the
 * options are reset, so no source carries over into the next test.
 */
package coldfusion.vfs.s3.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jets3t.service.security.AWSCredentials;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIns;

class CredentialsTest
{
    /**
     * A port that yields no credentials: with both endpoints on it, the chain finds none.
     */
    private static final String DEAD = "9";
    private static final String EC2 = "http://127.0.0.1:%s/latest/meta-data/iam/security-credentials";

    @TempDir
    Path home;

    private Properties saved;

    /**
     * No source but those a test sets, and no request to the endpoints' fixed addresses.
     */
    @BeforeEach
    void noSources() throws Exception
    {
        StandIns.example();
        // A clone is kept because the test then changes the live Properties object.
        saved = (Properties) System.getProperties().clone();
        System.setProperty("user.home", home.toString());
        System.setProperty("http.proxyHost", "127.0.0.1");
        endpoints(DEAD, DEAD);
    }

    @AfterEach
    void restore() throws Exception
    {
        System.setProperties(saved);
        // The fields are access key, secret, default location and whether to use the chain, and
        // '-' leaves a field unset.
        run("options - - - false");
    }

    private static void endpoints(String containerPort, String ec2Port)
    {
        // The container endpoint has a fixed address, so its port is chosen as the proxy port,
        // while the EC2 endpoint's port goes into the URL property.
        System.setProperty("http.proxyPort", containerPort);
        System.setProperty(AWSS3EC2IAMSessionCredentials.EC2_CREDENTIALS_URL_PROPERTY, String.format(EC2, ec2Port));
    }

    private void profile(String key, String region) throws Exception
    {
        Files.createDirectories(home.resolve(".aws"));
        // The [other] section comes first, so a wrong reader would pick X rather than the
        // [default] key.
        Files.writeString(home.resolve(".aws/credentials"), "[other]\naws_access_key_id=X\n[default]\naws_access_key_id=" + key
                + "\naws_secret_access_key=s\n");
        Files.writeString(home.resolve(".aws/config"), "[default]\nregion = " + region + "\n");
    }

    /**
     * The owner of a bucket made with the keys that the example's options give (a new bucket's
     * ACL is its owner's grant).
     */
    private static String owner(String bucket) throws Exception
    {
        run("mkdir s3://" + bucket);
        // The URL holds only a bucket, so the owner shows which source's keys made it.
        return run("getacl s3://" + bucket).replaceAll(".*displayName=owner-(\\w+).*", "$1");
    }

    @Test
    void keysInTheUrlWinOverTheOptionsEachOnItsOwn() throws Exception
    {
        run("options AKIDOTHER s - false");
        // The key comes from the URL and the secret from the options: an empty secret fails to sign.
        assertEquals("ok", run("mkdir s3://AKIDEXAMPLE:@cred-url"));
        // The other key sees an empty map while the URL's key sees itself as owner, so the URL's
        // key made the bucket.
        assertEquals("{}", run("getmeta s3://AKIDOTHER:s@cred-url"));
        assertTrue(run("getmeta s3://AKIDEXAMPLE:s@cred-url").contains("owner=owner-AKIDEXAMPLE"));
    }

    @Test
    void theOptionsAlone() throws Exception
    {
        run("options AKIDOTHER s - false");
        assertEquals("AKIDOTHER", owner("cred-options"));
        run("options BADKEY s - false");
        // With a bad key in the options, the server's error XML is printed.
        assertTrue(run("info s3://cred-bad").contains("<Code>InvalidAccessKeyId</Code>"));
    }

    @Test
    void theChainTakesTheFirstSourceThatHasKeys() throws Exception
    {
        run("options - - - true");
        System.setProperty("aws.accessKeyId", "AKIDEXAMPLE");
        System.setProperty("aws.secretKey", "s");
        profile("AKIDOTHER", "sa-east-1");
        int endpoint = StandIns.credentials.getPort();
        endpoints("" + endpoint, "" + endpoint);
        // Each step removes the source that won before, so the next one takes over in order:
        // properties, profile, container, EC2. With none left, the service has no credentials.
        assertEquals("AKIDEXAMPLE", owner("cred-properties"));
        // Clearing the key alone is enough for the properties source to be passed over.
        System.clearProperty("aws.accessKeyId");
        assertEquals("AKIDOTHER", owner("cred-profile"));
        Files.delete(home.resolve(".aws/credentials"));
        endpoints("" + endpoint, DEAD);
        assertEquals(StandIns.SESSION_KEY, owner("cred-container"));
        endpoints(DEAD, "" + endpoint);
        assertEquals(StandIns.SESSION_KEY, owner("cred-ec2"));
        endpoints(DEAD, DEAD);
        assertTrue(run("mkdir s3://cred-none").contains("cannot be performed with a non-authenticated service"));
    }

    @Test
    void aRegionOrTheOptionsLocationBecomesTheDefaultLocation() throws Exception
    {
        run("options - - - true");
        System.setProperty("aws.accessKeyId", "AKIDEXAMPLE");
        System.setProperty("aws.secretKey", "s");
        System.setProperty("aws.region", "ap-south-1");
        // '-' gives no location, so the aws.region property becomes the bucket's location.
        run("mkbucket s3://cred-region -");
        assertTrue(run("getmeta s3://AKIDEXAMPLE:s@cred-region").contains("location=ap-south-1"));
        run("options - - eu-west-3 false");
        run("mkbucket s3://AKIDEXAMPLE:s@cred-location -");
        // With the chain off, the options' location is used; the secret t gives a fresh file
        // system, which reads the location back from S3.
        assertTrue(run("getmeta s3://AKIDEXAMPLE:t@cred-location").contains("location=eu-west-3"));
    }

    @Test
    void theProfileFilesDefaultLines() throws Exception
    {
        // Without profile files the provider gives null.
        assertNull(new DefaultProfileCredentialsProvider().loadCredentials());
        profile("AKIDOTHER", "sa-east-1");
        // With a config file, the credentials carry its region.
        AWSCredentialsWithRegion credentials = (AWSCredentialsWithRegion) new DefaultProfileCredentialsProvider().loadCredentials();
        assertEquals("AKIDOTHER", credentials.getAccessKey());
        assertEquals("s", credentials.getSecretKey());
        assertEquals("sa-east-1", credentials.getRegion());
        // Spaces around '=', and no config file: the keys without a region.
        Files.writeString(home.resolve(".aws/credentials"), "[default]\naws_access_key_id = AKIDOTHER\naws_secret_access_key = s\n");
        Files.delete(home.resolve(".aws/config"));
        AWSCredentials keys = new DefaultProfileCredentialsProvider().loadCredentials();
        // Without a config file the result is plain credentials, not the subclass that carries a
        // region.
        assertEquals("AKIDOTHER s false", keys.getAccessKey() + " " + keys.getSecretKey() + " " + (keys instanceof AWSCredentialsWithRegion));
        // No [default] profile: nothing, so that the chain goes on.
        Files.writeString(home.resolve(".aws/credentials"), "[other]\naws_access_key_id=X\naws_secret_access_key=s\n");
        assertNull(new DefaultProfileCredentialsProvider().loadCredentials());
    }

    @Test
    void theContainerEndpointsJson() throws Exception
    {
        // With the proxy port dead, the container provider gives null.
        assertNull(new ECSContainerCredentialsProvider().loadCredentials());
        endpoints("" + StandIns.credentials.getPort(), DEAD);
        AWSCredentials credentials = new ECSContainerCredentialsProvider().loadCredentials();
        assertEquals(StandIns.SESSION_KEY, credentials.getAccessKey());
        // The secret is "secret-" followed by the session key.
        assertEquals("secret-" + StandIns.SESSION_KEY, credentials.getSecretKey());
    }

    @Test
    void aMissingOrFailingSourceMovesOnToTheNext() throws Exception
    {
        AWSCredentials found = new AWSCredentials("AK", "s");
        // The chain returns the first non-null result; a provider that throws is passed over, and
        // the later provider's result is not used.
        assertEquals(found, AWSCredentialsProviderChain.of(() -> null, () -> {
            throw new IllegalStateException("unreachable");
        }, () -> found, () -> new AWSCredentials("later", "s")).loadCredentials());
        // A chain in which every provider gives null gives null.
        assertNull(AWSCredentialsProviderChain.of(() -> null).loadCredentials());
    }
}
