/*
 * Gson target for one lookup match; only its numeric trackId is read.
 */
package org.renvaren.app.builder.common.utils;

public class AppleAppStoreLookupResult {
    public long trackId;
}
