/*
 * Receives the outcome of an Aquifer request: a parsed response, or an error or failure message.
 * Progress updates are optional and ignored by default.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;

public interface AquiferResponseListener {
    void onResponseSuccess(AquiferResponse response);
    void onResponseError(String errorMessage);
    void onFailure(String errorMessage);
    default void onProgress(String message, double progressFraction) {}
}
