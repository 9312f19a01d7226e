/*
 * Collects LogItem objects into file-backed LogCache batches on a MonitorHandler and uploads each
 * finished batch through an UploadCallback. enqueueLogMessage posts MSG_LOGGER_ADD messages,
 * handleMessage appends them to the current cache, and RotateCacheTask swaps in a fresh cache and
 * hands the old one to an UploadTask, which retries network and timeout failures with growing
 * delays. cacheMap tracks the current and in-flight caches. start() must run first, since messages
 * are discarded while shutdown is true.
 */
package app.elk.logger;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zenvivo.android.b2c.logger.lognetcore.net.NetErrorException;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import app.logging.zip.LogCache;
import app.logging.zip.LogCacheFactory;
import app.logging.zip.LogItem;
import elkutil.CacheFileUtils;
import logcore.InternalLogger;
import thread.monitor.MonitorHandler;
import callback.UploadListener;
import upload.okhttp.UploadCallback;

public class UploadService implements Handler.Callback {

    private MonitorHandler scheduler;
    private String appId;

    /**
     * Created once, in the first start(); being non-null afterwards keeps later start() calls from
     * scheduling another rotation.
     */
    private RotateCacheTask startTask = null;
    private String cacheDir;

    //按条数触发上传
    private int uploadBatchSize;
    private int retentionDays;
    private UploadCallback logUploadClient;
    private long startDelayMillis;

    private int successCount = 0;
    private int failureCount = 0;
    private int maxBatchBytes;
    private int maxRetryCount;
    private long retryIntervalMillis;
    private int retryCount = 0;

    private LogCache currentLoggerCache;
    private boolean shutdown = true;
    private LogCacheFactory loggerCacheCreator;
    /**
     * Keyed by LogCache.name(): a cache enters when created and leaves on upload success or when
     * retrying ends; a cache with a repeated name replaces the earlier entry.
     */
    private ConcurrentHashMap<String, LogCache> cacheMap;

    /**
     * @param maxRetryCount     重试次数
     */
    public UploadService(String appId, String cacheDir, int uploadBatchSize, int retentionDays, UploadCallback logUploadClient,
                         long startDelayMillis, int maxBatchBytes, int maxRetryCount, long retryIntervalMillis,
                         LogCacheFactory fileLogCacheCreator) {
        this.appId = appId;
        this.cacheDir = cacheDir;
        this.uploadBatchSize = uploadBatchSize;
        this.retentionDays = retentionDays;
        this.logUploadClient = logUploadClient;
        this.startDelayMillis = startDelayMillis;

        this.maxBatchBytes = maxBatchBytes;
        this.maxRetryCount = maxRetryCount;
        this.retryIntervalMillis = retryIntervalMillis;
        this.loggerCacheCreator = fileLogCacheCreator;

        cacheMap = new ConcurrentHashMap<>(64);
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId is empty !");
        }
        if (TextUtils.isEmpty(cacheDir)) {
            throw new IllegalArgumentException("cacheDir is empty !");
        }
        if (logUploadClient == null) {
            throw new IllegalArgumentException("logUploadClient is null !");
        }
        if (fileLogCacheCreator == null) {
            throw new IllegalArgumentException("fileLogCacheCreator is null !");
        }
    }

    private void putCache(LogCache logCache) {
        if (logCache != null) {
            cacheMap.put(logCache.name(), logCache);
        }
    }

    private void cleanExpiredCaches() {
        CacheFileUtils.deleteExpired(cacheDir, retentionDays);
    }

    public void enqueueLogMessage(LogItem log) {

        InternalLogger.get().d("UploadService", "uploadLoggerMessage() shutdown={}", shutdown);

        if (!shutdown) {
            //将msg对象发送到内存队列尾部
            scheduler.obtainMessage(MSG_LOGGER_ADD, log).sendToTarget();
        }
    }

    public void start(MonitorHandler scheduler) {
        InternalLogger.get().d("UploadService", "start()");
        this.scheduler = scheduler;

        if (scheduler == null) {
            throw new IllegalArgumentException("handlerThreadScheduler is null !");
        }

        if (startTask == null) {
            startTask = new RotateCacheTask();
            // The first rotation is due startDelayMillis after start; shutdown is cleared only
            // after it is queued.
            this.scheduler.schedule(startTask, startDelayMillis);
        }

        this.shutdown = false;
    }

    protected final static int MSG_LOGGER_ADD = 101;

    @Override
    public boolean handleMessage(@NonNull Message msg) {

        InternalLogger.get().d("UploadService", "handleMessage()");
        switch (msg.what) {
            case MSG_LOGGER_ADD:
                LogItem loggerMessage = (LogItem) msg.obj;

                //如果currentLoggerCache为空，则重新生成新的
                if (currentLoggerCache == null) {
                    // Only the first message finds no cache, since rotation always installs a new
                    // one; it creates a cache file and registers it in cacheMap.
                    currentLoggerCache = createNextLoggerCache();
                    putCache(currentLoggerCache);
                }
                //进行缓存
                currentLoggerCache.append(loggerMessage);
                checkAndUpload();
                return true;
        }
        // Any other what value returns false, which lets the Handler fall back to its own
        // handleMessage.
        return false;
    }

    private void checkAndUpload() {

        // Example: with uploadBatchSize 50, once getSize() reaches 50 the pending rotation is
        // cancelled and rescheduled; this repeats for each further item until the rotation
        // replaces the full cache.
        if (currentLoggerCache.getSize() >= uploadBatchSize) {
            scheduler.cancel(startTask);
            scheduler.reschedule(startTask, startDelayMillis, true);
        }
    }

    private LogCache createNextLoggerCache() {
        File cacheFile = CacheFileUtils.newCacheFile(cacheDir);
        InternalLogger.get().d("UploadService", "createNextLoggerCache() cacheFile={}", cacheFile.getAbsolutePath());
        return loggerCacheCreator.create(cacheFile);
    }


    private class RotateCacheTask implements Runnable {

        @Override
        public void run() {

            // A missing or empty cache is left in place, so nothing is uploaded and expired files
            // are not cleaned on that run.
            if (currentLoggerCache != null && currentLoggerCache.getSize() > 0) {
                //滚动currentLoggerCache
                LogCache lastCache = currentLoggerCache;
                // The replacement is installed before the old cache is handed off, so messages
                // handled after this point go to the new file.
                currentLoggerCache = createNextLoggerCache();
                putCache(currentLoggerCache);

                //日志上传
                scheduleUpload(lastCache);
                // 清理
                cleanExpiredCaches();
            }
        }

    }

    private class UploadTask implements Runnable, UploadListener {

        private LogCache cache;
        private int attemptCount;
        /**
         * Only the two-argument constructor sets this, and scheduleUpload always passes true;
         * attemptCount starts at its default 0 there.
         */
        private boolean retryAllowed = false;

        private String content;

        public UploadTask(LogCache cache) {
            attemptCount = 0;
            this.cache = cache;
        }

        public UploadTask(LogCache cache, boolean retryAllowed) {
            this.cache = cache;
            this.retryAllowed = retryAllowed;
        }

        /**
         * Built once from cache.getLogs() with each message followed by a newline, e.g. logs "a"
         * and "b" give "a\nb\n", then reused by every retry.
         */
        private String buildContent() {
            //构建一次
            if (content == null) {
                List<LogItem> logs = cache.getLogs();

                StringBuffer sb = new StringBuffer();
                for (LogItem logItem : logs) {
                    sb.append(logItem.getLogMessageContent()).append("\n");
                }
                content = sb.toString();
            }
            InternalLogger.get().d("UploadService", "UploadTask.getContent {}", content);
            return content;
        }

        private boolean hasEnoughLogs() {
            return cache.getSize() > maxBatchBytes;
        }

        private void retryIfAllowed() {
            // Retries while attemptCount is at most maxRetryCount, waiting attemptCount ×
            // retryIntervalMillis, e.g. 3 × 2000 = 6000 ms. attemptCount is raised only after
            // upload() returns, so its value here depends on whether the callback comes during
            // that call. Once retrying ends the cache leaves cacheMap, but cache.delete() is not
            // called.
            if (retryAllowed && attemptCount <= maxRetryCount) {
                // retryCount is shared by all tasks and is only read by log lines.
                retryCount++;
                scheduler.postDelayed(this, attemptCount * retryIntervalMillis);
            } else {
                UploadService.this.removeCache(cache);
            }
        }

        @Override
        public void onFailure(Exception error) {
            InternalLogger.get().d("UploadService", "UploadTask.onFailure={},failureCount={},recount={}",
                    successCount, failureCount, retryCount, error);
            //根据错误类型确定是否进入重试
            if (error instanceof NetErrorException || error instanceof TimeoutException) {
                // NetErrorException and TimeoutException are the only errors that may be retried;
                // any other drops the cache from cacheMap at once.
                retryIfAllowed();
            } else {
                //其它异常不再重试
                UploadService.this.removeCache(cache);
            }
            // Counted for every failure, whether retried or not, after the retry decision.
            failureCount++;
        }

        @Override
        public void onSuccess() {
            //每次上传成功后，删除上传的日志文件
            cache.delete();
            UploadService.this.removeCache(cache);

            successCount++;
            InternalLogger.get().d("UploadService", "UploadTask.onSuccess():successCount={},failureCount={},recount={}",
                    successCount, failureCount, retryCount);
        }

        @Override
        public void run() {
            InternalLogger.get().d("UploadService", "UploadTask.run()");
            // buildContent() and hasEnoughLogs() are evaluated on each run, but the content string
            // is built only on the first.
            logUploadClient.upload(appId, hasEnoughLogs(), buildContent(), this);
            attemptCount++;
        }
    }

    private void removeCache(LogCache logCache) {
        if (logCache != null) {
            cacheMap.remove(logCache.name());
        }
    }

    private void scheduleUpload(LogCache cache) {
        scheduler.post(new UploadTask(cache, true));
    }

}
