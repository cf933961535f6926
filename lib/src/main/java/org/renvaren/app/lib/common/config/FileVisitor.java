/*
 * Per-file callbacks: visitFile handles a file and visitFileFailed receives its IOException. Both
 * return whether to continue.
 */
package org.renvaren.app.lib.common.config;

import java.io.IOException;

public interface FileVisitor<T> {
    public FileVisitResult visitFile(T fileInfo, FilePathResolver filePathResolver) throws IOException;
    public FileVisitResult visitFileFailed(T fileInfo, FilePathResolver filePathResolver, IOException exc) throws IOException;
}
