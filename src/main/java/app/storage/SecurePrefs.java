/*
 * Reads and writes single string values in a named SharedStore file. Values are encrypted with
 * CipherUtil's default key on write and decrypted with the same key on read, so getSecureValue can
 * only read what putSecureValue or an equivalent writer stored. Both methods lock the SecurePrefs
 * class, so a read never overlaps a write made through this class.
 */
package app.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.crypto.CipherUtil;
import app.util.Strings;

public class SecurePrefs {

    /**
     * Returns null for a null context, a blank file name or key, a missing or empty stored value,
     * or any exception while reading or decrypting.
     */
    public static synchronized String getSecureValue(Context context, String storeFileName, String key) {
        if (context == null || Strings.isEmpty(storeFileName) || Strings.isEmpty(key)) {
            return null;
        }
        try {
            String encryptedData = SharedStore.getString(context, storeFileName, key, "");
            if (!Strings.isEmpty(encryptedData)) {
                return CipherUtil.decrypt(CipherUtil.defaultKey(), encryptedData);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Does nothing on invalid arguments and swallows every failure, so the caller cannot tell
     * whether the value was stored.
     */
    public static synchronized void putSecureValue(Context context, String storeFileName, String key, String value) {
        if (Strings.isEmpty(storeFileName) || Strings.isEmpty(key) || context == null) return;
        try {
            String encryptedData = CipherUtil.encrypt(CipherUtil.defaultKey(), value);
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put(key, encryptedData);
            SharedStore.putAll(context, storeFileName, dataMap);
        } catch (Throwable ignored) {
        }
    }
}
