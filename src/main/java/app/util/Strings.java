/*
 * Null-or-empty check for strings; whitespace-only text counts as non-empty.
 */
package app.util;

public final class Strings {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
