/*
 * Null-tolerant emptiness check: a null collection counts as empty.
 */
package app.util2;

import java.util.Collection;

/**
 * 集合辅助方法。
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return (collection == null) || collection.isEmpty();
    }
}
