/*
 * Static helpers that wrap an array or a single item as a List.
 */
package app.midetro.pgmobile.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtil {
    private ListUtil() {}

    public static <T> List<T> listOf(T[] items) {
        // The list is backed by items, so its size is fixed and element changes write through to
        // the array.
        return Arrays.asList(items);
    }

    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }
}
