package org.renvaren.app.lib.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES (GCM) under a key made from a pass phrase. The IV is
 * derived from the key and the text (HMAC-SHA256), so the same text and key always give the same
 * output: the apps work out access codes from encrypted device ids. Subclasses turn the encrypted
 * bytes into text and back (e.g. Base64, which differs between platforms).
 */
public abstract class BaseEncryption {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec mKey;

    public BaseEncryption(String key) {
        try {
            // The key is the first 16 bytes of the SHA-256 of the UTF-8 pass phrase, so it is
            // always an AES-128 key. A null pass phrase is hashed as if it were empty.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(StringUtils.nullToEmpty(key).getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            // SHA-256 must be present on every Java platform, so this stops construction only on a
            // broken runtime.
            throw new IllegalStateException(e);
        }
    }

    protected abstract String encodeToString(byte[] bytes);

    protected abstract byte[] decodeFromString(String data);

    /** The encrypted text; a null or empty text gives "". */
    public String encrypt(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey.getEncoded(), "HmacSHA256"));
            // The IV is the first 12 bytes of an HMAC-SHA256 of the text, keyed with the AES key
            // bytes. The same text and key therefore always give the same IV and output.
            byte[] iv = Arrays.copyOf(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is the 12-byte IV, then the ciphertext with GCM's 16-byte tag at its end. A
            // 5-byte text gives 12 + 5 + 16 = 33 bytes before encoding.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text that encrypt was given; a null or empty input, or data not encrypted with this key,
     * gives "".
     */
    public String decrypt(String data) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        try {
            byte[] bytes = decodeFromString(data);
            // Data no longer than the IV has no ciphertext to try. Data shorter than the tag fails
            // in doFinal and is caught below.
            if (bytes.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read back from the first 12 bytes, matching the layout encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
