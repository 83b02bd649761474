/* Stand-in for the platform's org utilities: the list check the plugins call. */
package kd.bos.org.utils;

import java.util.List;

public class Utils {
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
