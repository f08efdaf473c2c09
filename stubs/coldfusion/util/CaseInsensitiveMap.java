// Stand-in for the host server's class of the same name: a Map whose String keys match in any case.
package coldfusion.util;

import java.util.TreeMap;

public class CaseInsensitiveMap<V> extends TreeMap<String, V>
{
    public CaseInsensitiveMap()
    {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
