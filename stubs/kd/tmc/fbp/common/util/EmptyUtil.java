/*
 * Replacement for the maker's emptiness checks: null, an empty string, an empty collection, map or
 * array count as empty; any other object does not.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof CharSequence) {
            return ((CharSequence)value).length() == 0;
        } else if (value instanceof Collection) {
            return ((Collection<?>)value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>)value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
