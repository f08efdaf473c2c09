// Stand-in for the host server's class of the same name: the JDK's table of file name extensions.
package coldfusion.util;

import java.net.URLConnection;

public class MimeTypeUtils
{
    /**
     * The MIME type of a file name's extension, or null.
     */
    public static String guessMimeType(String fileName)
    {
        return URLConnection.guessContentTypeFromName(fileName);
    }
}
