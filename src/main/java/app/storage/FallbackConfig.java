/*
 * Reads a text file through FileStore and turns any read failure into an empty string instead of
 * an exception.
 */
package app.storage;

import java.io.IOException;

public final class FallbackConfig {
    /** The UTF-8 text of the file under the external storage root, or "" when it can't be read. */
    public static String load(String path) {
        try {
            return FileStore.read(path);
        } catch (IOException e) {
            return "";
        }
    }
}
