/*
 * Replacement for the maker's emptiness checks: null, a blank string, an empty collection, map or
 * array and a whole number 0 (an id that is not set) count as empty; any other object does not.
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
            return value.toString().trim().isEmpty();
        } else if (value instanceof Collection) {
            return ((Collection<?>)value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>)value).isEmpty();
        } else if (value instanceof Long || value instanceof Integer) {
            return ((Number)value).longValue() == 0L;
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
