/*
 * Single-method callback fired after an app's audio table changes.
 */
package org.renvaren.app.builder.common.components;

import org.renvaren.app.lib.common.AppDefinition;

public interface AudioChangeListener {
    void onAudioTableUpdated(AppDefinition appDefinition);
}
