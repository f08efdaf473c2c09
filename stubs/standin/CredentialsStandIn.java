/*
 * Stand-in for the AWS credentials endpoints: the ECS container credentials endpoint (any path
 * under /v2/credentials/, reached as an HTTP proxy through http.proxyHost and http.proxyPort) and
 * the EC2 instance metadata service (its role name, then that role's credentials). It hands out
 * the session key it was started with; the S3 stand-in is to be started with that key too.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CredentialsStandIn extends HttpStandIn
{
    public static final String ROLE = "standin-role";
    private static final String EC2_PATH = "/latest/meta-data/iam/security-credentials/";

    private final String accessKey;

    public CredentialsStandIn(int port, String accessKey) throws Exception
    {
        super(port);
        this.accessKey = accessKey;
    }

    protected Response handle(Request request)
    {
        if (request.path.equals(EC2_PATH)) {
            return new Response(200, "text/plain", ROLE);
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        String credentials = "\"AccessKeyId\":\"" + accessKey + "\",\"SecretAccessKey\":\"secret-" + accessKey
                + "\",\"Token\":\"token-" + accessKey + "\",\"Expiration\":\""
                + iso.format(new Date(System.currentTimeMillis() + 6 * 3600 * 1000)) + "\"";
        if (request.path.equals(EC2_PATH + ROLE)) {
            return new Response(200, "application/json", "{\"Code\":\"Success\"," + credentials + "}");
        }
        if (request.path.startsWith("/v2/credentials/")) {
            return new Response(200, "application/json", "{" + credentials + "}");
        }
        return new Response(404, "text/plain", "Not Found");
    }
}
