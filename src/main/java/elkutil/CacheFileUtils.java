package elkutil;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Files of the log upload cache: one file per batch in the cache directory. */
public final class CacheFileUtils {

    private CacheFileUtils() {
    }

    public static boolean createDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /** A new, not yet existing cache file in cacheDir, named by its creation time. */
    public static File newCacheFile(String cacheDir) {
        File dir = new File(cacheDir);
        createDirectory(dir);
        long now = System.currentTimeMillis();
        File file = new File(dir, now + ".log");
        while (file.exists()) {
            file = new File(dir, (++now) + ".log");
        }
        return file;
    }

    /** Deletes cache files last modified more than retentionDays days ago. */
    public static void deleteExpired(String cacheDir, int retentionDays) {
        File[] files = new File(cacheDir).listFiles();
        if (files == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        for (File file : files) {
            if (file.isFile() && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }
}
