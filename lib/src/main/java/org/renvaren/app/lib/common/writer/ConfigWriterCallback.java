/*
 * Callback interface with one method that takes a Feature and an enabled flag and returns a
 * Feature.
 */
package org.renvaren.app.lib.common.writer;

import org.renvaren.app.lib.common.config.Feature;

public interface ConfigWriterCallback {
    Feature beforeWriteFeature(Feature feature, boolean enabled);
}
