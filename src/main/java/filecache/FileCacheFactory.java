/*
 * Implements LogCacheFactory by returning a new FileCache for each directory passed to create.
 */
package filecache;

import java.io.File;

import app.logging.zip.FileLogCache;
import app.logging.zip.LogCacheFactory;
import cache.FileCache;

public class FileCacheFactory implements LogCacheFactory {
    @Override
    public FileLogCache create(File dir) {
        return new FileCache(dir);
    }
}
