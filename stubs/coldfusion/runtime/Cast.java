// Stand-in for the host server's class of the same name: only the conversion that the bundle calls.
package coldfusion.runtime;

public class Cast
{
    /**
     * The whole number of a Number or of a numeric string.
     */
    public static int _int(Object value, boolean strict)
    {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) Double.parseDouble(value.toString().trim());
    }
}
