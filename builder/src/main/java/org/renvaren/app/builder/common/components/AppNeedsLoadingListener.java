/*
 * Single-method callback fired when an app definition needs loading.
 */
package org.renvaren.app.builder.common.components;

import org.renvaren.app.lib.common.AppDefinition;

public interface AppNeedsLoadingListener {
    void onAppNeedsLoading(AppDefinition appDefinition);
}
