package org.renvaren.app.lib.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Base64;

import org.junit.Test;

/**
 * Passwords and keys stored encrypted in a project come back only with the same key.
 */
public class BaseEncryptionTest {

    /**
     * The subclass decides how bytes become text; standard Base64 here.
     */
    private static BaseEncryption withKey(String key) {
        return new BaseEncryption(key) {
            @Override
            protected String encodeToString(byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            }

            @Override
            protected byte[] decodeFromString(String data) {
                return Base64.getDecoder().decode(data);
            }
        };
    }

    @Test
    public void decryptsWhatWasEncryptedWithTheSameKeyOnly() {
        // The "ä" checks that non-ASCII text survives the byte conversion.
        String encrypted = withKey("project key").encrypt("p\u00e4ssword");
        assertNotEquals("p\u00e4ssword", encrypted);
        assertEquals("p\u00e4ssword", withKey("project key").decrypt(encrypted));
        // the same text and key give the same output (access codes are worked out from it)
        assertEquals(encrypted, withKey("project key").encrypt("p\u00e4ssword"));
        // Empty input decrypts to empty output.
        assertEquals("", withKey("project key").decrypt(""));
        // A wrong key gives "" instead of an exception or garbled text.
        assertEquals("", withKey("other key").decrypt(encrypted));
    }
}
