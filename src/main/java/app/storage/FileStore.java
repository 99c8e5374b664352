/*
 * Reads a whole file under the external storage root as UTF-8 text, or throws IOException when the
 * file is missing or unreadable.
 */
package app.storage;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads files under the external storage root. */
public final class FileStore {
    /** The UTF-8 text of the named file; throws when it can't be read. */
    public static String read(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // A missing file throws from the stream constructor; try-with-resources closes the stream
        // on both success and failure.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Bytes are decoded once at the end, so a multibyte UTF-8 character split across two
            // 8192-byte reads is still decoded correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
