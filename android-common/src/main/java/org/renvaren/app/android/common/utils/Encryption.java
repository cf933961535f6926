package org.renvaren.app.android.common.utils;

import android.util.Base64;

import org.renvaren.app.lib.common.utils.BaseEncryption;

/**
 * Encrypts and decrypts strings using a key, with Base64 encoding of the encrypted data
 * (the same format as the builder's Encryption).
 */
public class Encryption extends BaseEncryption {

    public Encryption(String key) {
        super(key);
    }

    @Override
    protected String encodeToString(byte[] bytes) {
        // NO_WRAP gives one line with no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    protected byte[] decodeFromString(String data) {
        // DEFAULT decoding accepts text with or without line breaks.
        return Base64.decode(data, Base64.DEFAULT);
    }
}
