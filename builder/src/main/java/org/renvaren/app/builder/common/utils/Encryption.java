package org.renvaren.app.builder.common.utils;

import java.util.Base64;

import org.renvaren.app.lib.common.utils.BaseEncryption;

/**
 * This class contains methods related to encrypting and decrypting strings
 * using a key, with Base64 encoding of the encrypted data.
 */
public class Encryption extends BaseEncryption {

    public Encryption(String key) {
        super(key);
    }

    @Override
    protected String encodeToString(byte[] bytes) {
        // Base64 turns the encrypted bytes into text; decoding below throws
        // IllegalArgumentException on input that is not Base64.
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    protected byte[] decodeFromString(String data) {
        return Base64.getDecoder().decode(data);
    }
}
