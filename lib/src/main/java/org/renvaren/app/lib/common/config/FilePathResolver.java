/*
 * Converts a relative filename into a full one; FileVisitor callbacks receive it.
 */
package org.renvaren.app.lib.common.config;

public interface FilePathResolver {
    String getFullFilename(String relativeFilename);
}
