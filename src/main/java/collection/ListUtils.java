/*
 * Wraps Collections.singletonList, so the list always has size one and add, remove or set throw.
 */
package collection;

import java.util.Collections;
import java.util.List;

/** A read-only list holding one element. */
public final class ListUtils {

    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}
