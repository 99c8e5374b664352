/*
 * Encrypts and decrypts strings with AES-GCM under a key derived from a passphrase string. encrypt
 * draws a fresh random IV on every call, seals the UTF-8 bytes and returns Base64 of the IV
 * followed by the sealed bytes. decrypt splits that layout apart again, so both methods must keep
 * IV_LENGTH, TAG_BITS and TRANSFORMATION in step. Both get their key from secretKey, so the same
 * passphrase always yields the same AES key.
 */
package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM over a key derived from a passphrase. The stored text is Base64 of a random IV followed
 * by the cipher text, so text this class did not make fails its tag check on decrypt.
 */
public final class CipherUtil {
    public static final String DEFAULT_KEY = "app.storage.SecurePrefs";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM nonce size in bytes; decrypt treats exactly this many leading bytes of the decoded text
     * as the IV.
     */
    public static final int IV_LENGTH = 12;
    /**
     * Tag length in bits, so doFinal appends 16 bytes: encrypting "abc" gives 3 + 16 = 19 sealed
     * bytes, 31 bytes with the IV, and 44 Base64 characters.
     */
    public static final int TAG_BITS = 128;

    public static String defaultKey() {
        return DEFAULT_KEY;
    }

    public static String encrypt(String key, String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV is drawn per call because GCM must never reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        // NO_WRAP yields one line with no newlines, the same flag decrypt decodes with.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws on text this class did not make with the same key, malformed or short text included. */
    public static String decrypt(String key, String text) throws GeneralSecurityException {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read in place from the first IV_LENGTH bytes; the remaining bytes, tag
        // included, go to doFinal, which throws AEADBadTagException when the tag does not verify.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, so the key is AES-256 whatever the passphrase length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
