/*
 * Encrypts one value with CipherUtil's default key and writes it under the given key in a
 * SharedStore file, through a single-entry map. A blank file name or key, a null context, or any
 * failure during encryption or writing makes it a silent no-op.
 */
package app.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.crypto.CipherUtil;
import app.util.Strings;

public final class PlainPrefsWriter {

    /**
     * Synchronized on PlainPrefsWriter, so concurrent saves through this class run one at a time.
     */
    public static synchronized void saveValue(Context context, String fileName, String key, String value) {
        if (Strings.isEmpty(fileName) || Strings.isEmpty(key) || context == null) return;
        try {
            String encData = CipherUtil.encrypt(CipherUtil.defaultKey(), value);
            Map<String, String> vals = new HashMap<>();
            vals.put(key, encData);
            SharedStore.putAll(context, fileName, vals);
        } catch (Throwable ignored) {
        }
    }
}
