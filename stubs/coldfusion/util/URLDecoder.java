// Stand-in for the host server's class of the same name: percent-decoding as UTF-8.
package coldfusion.util;

import java.nio.charset.StandardCharsets;

public class URLDecoder
{
    /**
     * Decodes %-escapes only; a '+' stays a '+'.
     */
    public static String decode(String s)
    {
        return java.net.URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
