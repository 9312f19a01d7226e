/*
 * Null-aware helpers: equality and hashing delegate to java.util.Objects, and the checks return
 * their argument unchanged or throw NullPointerException.
 */
package app.util;

import java.util.Objects;

public class ObjectUtils {

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Hashes the values in order, so hashAll(a, b) and hashAll(b, a) usually differ.
     */
    public static int hashAll(Object... values) {
        return Objects.hash(values);
    }

    public static <T> T checkNotNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * Same as checkNotNull, but the exception carries the given message.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        } else {
            return obj;
        }
    }

    public static String toStringOrDefault(Object obj, String defaultValue) {
        return obj != null ? obj.toString() : defaultValue;
    }
}
