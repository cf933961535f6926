package org.renvaren.app.lib.scripture.youversion;

/**
 * Callbacks for one request to the online Bible platform: the same three callbacks as the
 * assistant's listener, so one listener type serves both.
 */
public interface ResponseListener extends org.renvaren.app.lib.common.ai.ResponseListener {
}
