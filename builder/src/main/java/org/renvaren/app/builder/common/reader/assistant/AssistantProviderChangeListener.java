/*
 * A callback run when the provider's service selection changes.
 */
package org.renvaren.app.builder.common.reader.assistant;

import org.renvaren.app.lib.common.ai.AIProvider;

public interface AssistantProviderChangeListener {
	void onProviderServiceChanged(AIProvider provider);
}
