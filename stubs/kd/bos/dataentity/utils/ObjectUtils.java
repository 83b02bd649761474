/* Stand-in for the platform's object utilities. */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    /** Null, an empty string, collection, map or array. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        } else if (o instanceof CharSequence) {
            return ((CharSequence)o).length() == 0;
        } else if (o instanceof Collection) {
            return ((Collection<?>)o).isEmpty();
        } else if (o instanceof Map) {
            return ((Map<?, ?>)o).isEmpty();
        }
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }
}
