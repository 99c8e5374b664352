/*
 * Robolectric tests that pin down SecurePrefs and ConfigReader through what they return. Values
 * round-trip through encryption, are not stored as readable text and still read back when a plain
 * writer stored them. Every bad argument or undecodable stored text yields null. readConfig
 * prefers a non-empty file and otherwise falls back to the copy under .SystemConfig.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * All tests share Robolectric's application context and its preferences and external storage
     * directory.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void secureValuesReadBackAndAreNotStoredAsPlainText() {
        SecurePrefs.putSecureValue(context, "secure", "token", "观序-token");
        assertEquals("观序-token", SecurePrefs.getSecureValue(context, "secure", "token"));
        String stored = context.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("token", "");
        // The stored text must be non-empty and must not contain the substring "token", which any
        // plain copy of the value would include.
        assertFalse(stored.isEmpty() || stored.contains("token"));

        PlainPrefsWriter.saveValue(context, "secure", "other", "plain writer");
        // A value that PlainPrefsWriter stores under the same file still reads back unchanged
        // through getSecureValue.
        assertEquals("plain writer", SecurePrefs.getSecureValue(context, "secure", "other"));
    }

    @Test
    public void aMissingArgumentKeyOrGarbledTextGivesNull() {
        SecurePrefs.putSecureValue(context, "secure", "token", "value");
        // A null context, an empty file name, a null key and an absent key each give null rather
        // than an exception.
        assertNull(SecurePrefs.getSecureValue(null, "secure", "token"));
        assertNull(SecurePrefs.getSecureValue(context, "", "token"));
        assertNull(SecurePrefs.getSecureValue(context, "secure", null));
        assertNull(SecurePrefs.getSecureValue(context, "secure", "absent"));

        // Replaces the stored cipher text with Base64 that this class never produced; decryption
        // must fail and yield null.
        context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit()
            .putString("token", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertNull(SecurePrefs.getSecureValue(context, "secure", "token"));
        // Text that is not even Base64 must also yield null, not throw.
        context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().putString("token", "not base64!").commit();
        assertNull(SecurePrefs.getSecureValue(context, "secure", "token"));
    }

    @Test
    public void readConfigGivesTheFileOrElseTheSystemConfigCopy() throws IOException {
        // With no file at all the result is the empty string.
        assertEquals("", ConfigReader.readConfig("app.conf"));
        write(".SystemConfig/app.conf", "fallback");
        assertEquals("fallback", ConfigReader.readConfig("app.conf"));
        // An empty main file is treated like a missing one, so the fallback copy still wins.
        write("app.conf", "");
        assertEquals("fallback", ConfigReader.readConfig("app.conf"));
        // Non-empty main content takes precedence and multibyte UTF-8 text round-trips.
        write("app.conf", "配置");
        assertEquals("配置", ConfigReader.readConfig("app.conf"));
    }

    private static void write(String name, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates parent folders such as .SystemConfig first; Files.write overwrites any earlier
        // content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
