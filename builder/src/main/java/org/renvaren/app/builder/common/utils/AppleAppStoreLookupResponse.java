/*
 * Gson target for the store lookup reply: match count and matches.
 */
package org.renvaren.app.builder.common.utils;

public class AppleAppStoreLookupResponse {
    public int resultCount;
    public AppleAppStoreLookupResult[] results;
}
