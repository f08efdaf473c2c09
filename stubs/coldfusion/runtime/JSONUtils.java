// Stand-in for the host server's class of the same name: JSON text through the Jackson 1.x that
// JetS3t brings.
package coldfusion.runtime;

import org.codehaus.jackson.map.ObjectMapper;

public class JSONUtils
{
    /**
     * JSON text to maps, lists and values.
     */
    public static Object deserializeJSON(String json)
    {
        try {
            return new ObjectMapper().readValue(json, Object.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }
}
