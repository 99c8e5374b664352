/*
 * Thin wrappers over Context.getSharedPreferences in MODE_PRIVATE: one reads a single string with
 * a fallback, the other writes a whole map in one edit.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** String values in the app's private SharedPreferences file of the given name. */
public final class SharedStore {
    public static String getString(Context context, String fileName, String key, String defaultValue) {
        return prefs(context, fileName).getString(key, defaultValue);
    }

    public static void putAll(Context context, String fileName, Map<String, String> values) {
        // All entries go through one editor, so they land together; a null value removes its key,
        // and an empty map writes nothing.
        SharedPreferences.Editor editor = prefs(context, fileName).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply updates memory at once and writes to disk later, so no success or failure is
        // reported.
        editor.apply();
    }

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
