// Stand-in for the host server's class of the same name: URL-encoding as UTF-8.
package coldfusion.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ESAPIUtils
{
    public static String encodeForURL(String s, boolean canonicalize)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
