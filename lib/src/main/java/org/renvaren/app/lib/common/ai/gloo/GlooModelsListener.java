/*
 * Callbacks for GlooManager.getModels, delivering either a model list, a server error message or a
 * transport failure message.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.List;

public interface GlooModelsListener {
    void onModelsSuccess(List<GlooModel> models);
    void onModelsError(String errorMessage);
    void onModelsFailure(String errorMessage);
}
