package app.util2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 字符串辅助方法。
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return (value == null) || (value.length() == 0);
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * Null, empty and whitespace-only strings such as " \t\n" all count as blank.
     */
    public static boolean isBlank(String cs) {
        if (isEmpty(cs)) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsNullSafe(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * An empty prefix matches anything, even a null string. Only the first prefix.length() chars
     * are compared, both lowercased.
     */
    public static boolean startsWithIgnoreCase(String string, String prefix) {
        if (isEmpty(prefix)) {
            return true;
        }
        if (isEmpty(string)) {
            return false;
        }
        // Checked before substring, which would otherwise throw when the prefix is longer than the
        // string.
        if (prefix.length() > string.length()) {
            return false;
        }
        final String startWith = string.substring(0, prefix.length());
        return startWith.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /**
     * Mirrors startsWithIgnoreCase on the last suffix.length() chars. An empty suffix always
     * matches.
     */
    public static boolean endsWithIgnoreCase(String string, String suffix) {
        if (isEmpty(suffix)) {
            return true;
        }
        if (isEmpty(string)) {
            return false;
        }
        if (suffix.length() > string.length()) {
            return false;
        }
        final String endWith = string.substring(string.length() - suffix.length());
        return endWith.toLowerCase().endsWith(suffix.toLowerCase());
    }

    public static int hashCodeOf(String... s) {
        // XOR makes the result independent of argument order, so ("a","b") and ("b","a") hash
        // equal. A null element hashes like the string "null".
        int result = 0x1f;
        for (String i : s) {
            result ^= String.valueOf(i).hashCode();
        }
        return result;
    }

    public static String nullToEmpty(String str) {
        return defaultIfNull(str, "");
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * <p>Gets the substring after the first occurrence of a separator.
     * The separator is not returned.</p>
     *
     * <p>A {@code null} string input will return {@code null}.
     * An empty ("") string input will return the empty string.</p>
     *
     * <p>If nothing is found, the empty string is returned.</p>
     *
     * <pre>
     * StringUtils.substringAfter(null, *)      = null
     * StringUtils.substringAfter("", *)        = ""
     * StringUtils.substringAfter("abc", 'a')   = "bc"
     * StringUtils.substringAfter("abcba", 'b') = "cba"
     * StringUtils.substringAfter("abc", 'c')   = ""
     * StringUtils.substringAfter("abc", 'd')   = ""
     * </pre>
     *
     * @param str       the String to get a substring from, may be null
     * @param separator the character to find
     * @return the substring after the first occurrence of the separator,
     * {@code null} if null String input
     */
    public static String substringAfter(final String str, final char separator) {
        if (isEmpty(str)) {
            return str;
        }
        final int pos = str.indexOf(separator);
        if (pos < 0) {
            return "";
        }
        return str.substring(pos + 1);
    }

    /**
     * Splits at the last separator: ("a/b/c", '/') gives "c". With no separator it returns "".
     */
    public static String substringAfterLast(final String str, final char separator) {
        if (isEmpty(str)) {
            return str;
        }
        final int pos = str.lastIndexOf(separator);
        if (pos < 0) {
            return "";
        }
        return str.substring(pos + 1);
    }

    /**
     * <p>Gets the substring before the first occurrence of a separator.
     * The separator is not returned.</p>
     *
     * <p>A {@code null} string input will return {@code null}.</p>
     *
     * <p>If nothing is found, the string input is returned.</p>
     *
     * <pre>
     * StringUtils.substringBefore(null, *)      = null
     * StringUtils.substringBefore("", *)        = ""
     * StringUtils.substringBefore("abc", 'a')   = ""
     * StringUtils.substringBefore("abcba", 'b') = "a"
     * StringUtils.substringBefore("abc", 'c')   = "ab"
     * StringUtils.substringBefore("abc", 'd')   = "abc"
     * </pre>
     *
     * @param str       the String to get a substring from, may be null
     * @param separator the character to find
     * @return the substring before the first occurrence of the separator,
     * {@code null} if null String input
     */
    public static String substringBefore(final String str, final char separator) {
        if (isEmpty(str)) {
            return str;
        }
        final int pos = str.indexOf(separator);
        if (pos < 0) {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * Splits at the last separator: ("a/b/c", '/') gives "a/b". With no separator it returns the
     * input.
     */
    public static String substringBeforeLast(final String str, final char separator) {
        if (isEmpty(str)) {
            return str;
        }
        final int pos = str.lastIndexOf(separator);
        if (pos < 0) {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * Collapses empty, "." and ".." segments: "a/./b/../c" becomes "a/c". The last segment is
     * never examined, and a leading '/' is kept.
     */
    public static String normalizePath(String xmlPath) {
        // split drops trailing empty strings, so "a/b/" yields [a, b] and the trailing slash is
        // lost.
        final String[] xmlPathArray = xmlPath.split("/");
        final List<String> result = new ArrayList<>(Arrays.asList(xmlPathArray));
        for (int i = 0; i < result.size() - 1; ++i) {
            final String current = result.get(i);
            if (current.length() == 0 || current.equals(".")) {
                result.remove(i);
                --i;
            } else if (current.equals("..") && i > 0 && !result.get(i - 1).equals("..")) {
                // Removes the preceding segment and then the ".." itself. After the first removal,
                // both sit at i - 1.
                result.remove(i - 1);
                result.remove(i - 1);
                // Steps back so that the loop's ++i lands on the element that now follows the
                // removed pair.
                i -= 2;
            }
        }
        final StringBuilder builder = new StringBuilder();
        if (xmlPath.startsWith("/")) {
            builder.append('/');
        }
        for (int i = 0; i < result.size(); ++i) {
            builder.append(result.get(i));
            if (i < result.size() - 1) {
                builder.append('/');
            }
        }
        return builder.toString();
    }

    /**
     * Reads params as name/value pairs: ("id", 1, "name", null) gives "[id: '1', name: <null>]".
     * With an odd count, the last name shows <null>.
     */
    public static String toDebugString(Object... params) {
        final StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0; i < params.length; i += 2) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(params[i]);
            builder.append(": ");
            final Object value = i + 1 < params.length ? params[i + 1] : null;
            if (value == null) {
                builder.append("<null>");
            } else {
                builder.append('\'').append(value).append('\'');
            }
        }
        return builder.append(']').toString();
    }
}
