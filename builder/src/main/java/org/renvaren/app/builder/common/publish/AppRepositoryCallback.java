package org.renvaren.app.builder.common.publish;

import java.nio.file.Path;

/**
 * Told how an exchange with the project repository goes: status lines, errors, a timeout, the end,
 * and asked which local files take part.
 */
public interface AppRepositoryCallback {
    void onStatus(String message);

    void onError(Exception e);

    void onTimeout();

    void onComplete();

    boolean shouldIncludeFile(Path filepath);
}
