/*
 * Two join helpers: one joins strings as String.join does, the other joins any objects through
 * String.valueOf with the given separator.
 */
package kd.fi.fa.common.util;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Common helpers of the fixed-asset module.
 */
public class Fa {
    public static String join(String separator, String[] items) {
        return String.join(separator, items);
    }

    public static String join(List<Object> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
