/*
 * Fetches AWS credentials over HTTP from the ECS container endpoint, whose address is the
 * configured endpoint followed by a relative URI read from an environment variable.
 * loadCredentials sends a GET, reads the whole JSON body, deserializes it into a map and looks up
 * the access key ID and secret key by their configured names. Any failure, from a malformed URL to
 * a timeout or an unexpected response, is caught and logged, and null is returned.
 */
package coldfusion.vfs.s3.credentials;

import coldfusion.log.Logger;
import coldfusion.runtime.JSONUtils;
import coldfusion.server.ServiceFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.jets3t.service.security.AWSCredentials;

/**
 * Attempts to load the AWS credentials from the private ECS container endpoint
 */
public final class ECSContainerCredentialsProvider implements AWSCredentialsProvider {

    private final Logger logger = ServiceFactory.getLoggingService().getLogger("awsS3Legacy");

    @Override
    public AWSCredentials loadCredentials() {
        try {
            BufferedReader reader = null;
            try {
                // container endpoint followed by the relative URI from the environment
                URL url = new URL(AWSSystemSettings.AWS_ECS_CONTAINER_SERVICE_ENDPOINT.getValue()
                        + System.getenv(AWSSystemSettings.ENV_AWS_ECS_CONTAINER_CREDENTIALS_RELATIVE_URI.getValue()));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Both limits are 1000 ms, so an unreachable endpoint gives up after about a
                // second per phase.
                con.setConnectTimeout(1000);
                con.setReadTimeout(1000);
                con.setRequestMethod("GET");
                con.setDoOutput(true);
                con.setInstanceFollowRedirects(false);
                con.setRequestProperty("Accept", "application/json");
                InputStream in = con.getInputStream();
                StringBuilder sb = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(in));
                String nextLine = "";
                // readLine drops line terminators, so the lines are joined with nothing between
                // them, which JSON tolerates.
                while ((nextLine = reader.readLine()) != null) {
                    sb.append(nextLine);
                }

                // A body that is not a JSON object fails this unchecked cast, and the outer catch
                // turns that into a null return.
                Map<String, String> responseCred = (Map<String, String>)JSONUtils.deserializeJSON(sb.toString());
                String accessKeyId = responseCred.get(AWSSystemSettings.ACCESS_KEY_ID.getValue());
                String secretKey = responseCred.get(AWSSystemSettings.SECRET_ACCESS_KEY.getValue());
                // If either key is missing, control falls through to the null return without
                // logging.
                if (accessKeyId != null && secretKey != null) {
                    logger.info("AWS Credentials found using ECS Container relative URI!");
                    return new AWSCredentials(accessKeyId, secretKey);
                }

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }catch(Exception e){
            logger.info("AWS Credentials NOT found from ECS Container credentials relative URI.");
        }
        return null;
    }
}
