/*
 * Builds a file-backed log cache for a given file.
 */
package app.logging.zip;

import java.io.File;

public interface LogCacheFactory {

    FileLogCache create(File file);

}
