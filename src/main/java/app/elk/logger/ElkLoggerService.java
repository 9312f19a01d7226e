/*
 * Accepts LogItem objects from callers and forwards them to an UploadService that batches and
 * uploads them on a background HandlerThread. ElkLoggerServiceBuilder requires the app-info and
 * service configs, creates any uploader, UploadService, started thread and MonitorHandler it does
 * not yet hold, then builds the service, whose constructor creates the cache directory. start()
 * must be called before logging takes effect, because UploadService discards messages until it has
 * been started.
 */
package app.elk.logger;

import android.os.HandlerThread;

import java.io.File;

import okhttp3.HttpUrl;

import app.logging.export.CallbackSource;
import app.logging.zip.LogCacheFactory;
import app.logging.zip.LogItem;
import config.AppConfig;
import elkutil.CacheFileUtils;
import elkutil.UploadHttpClient;
import logcore.InternalLogger;
import thread.monitor.MonitorHandler;
import upload.okhttp.OkHttpLogUploader;
import upload.okhttp.UploadCallback;

public class ElkLoggerService  {

    private MonitorHandler scheduler;
    private UploadService uploadService;

    private CallbackSource appInfoConfig;
    private AppConfig elkServiceConfig;
    private LogCacheFactory loggerCacheCreator;
    /**
     * 日志开关
     */
    private boolean loggingEnabled;

    public ElkLoggerService(MonitorHandler scheduler, UploadService uploadService, CallbackSource appInfoConfig,
                            AppConfig elkServiceConfig, LogCacheFactory loggerCacheCreator, boolean loggingEnabled) {
        this.scheduler = scheduler;
        this.uploadService = uploadService;

        this.appInfoConfig = appInfoConfig;
        this.elkServiceConfig = elkServiceConfig;
        this.loggerCacheCreator = loggerCacheCreator;
        this.loggingEnabled = loggingEnabled;

        initCacheDir();
    }

    /**
     * 初始化cache文件夹
     */
    private void initCacheDir() {
        // The getSecretKey value serves as the directory path; the builder passes that same value
        // to UploadService as cacheDir, so both use one folder.
        String cacheDir = elkServiceConfig.getSecretKey();
        CacheFileUtils.createDirectory(new File(cacheDir));
    }

    private void dispatchLog(LogItem logItem) {
        logItem.applyLogger(appInfoConfig);
        uploadService.enqueueLogMessage(logItem);
    }

    public void log(LogItem logItem) {
        // Null items, and every item while loggingEnabled is false, are dropped without any error.
        if (logItem == null) return;
        if (!loggingEnabled) {
            return;
        }
        dispatchLog(logItem);
    }

    public void start() {
        InternalLogger.get().d("ElkLoggerService", "ElkLoggerService.start()");
        // UploadService keeps this scheduler and queues its first cache rotation on it; it accepts
        // messages only after this call.
        uploadService.start(scheduler);
    }

    public static class ElkLoggerServiceBuilder {

        private MonitorHandler scheduler;
        private HandlerThread handlerThread;

        private UploadService uploadService;
        private UploadCallback logUploadClient;

        private CallbackSource appInfoConfig;
        private AppConfig elkServiceConfig;
        private LogCacheFactory loggerCacheCreator;
        /**
         * 日志开关，默认打开
         */
        private boolean loggingEnabled = true;

        public ElkLoggerService build() {
            if (appInfoConfig == null) {
                throw new IllegalArgumentException("appInfoConfig is null !");
            }
            if (elkServiceConfig == null) {
                throw new IllegalArgumentException("elkServiceConfig is null !");
            }

            // Always replaces loggerCacheCreator with the creator from appInfoConfig; if that is
            // null, constructing a new UploadService below throws IllegalArgumentException.
            loggerCacheCreator = appInfoConfig.getCallback();

            if (logUploadClient == null) {
                // HttpUrl.parse returns null when getServerUrl is not a well-formed http or https
                // URL, and that null is passed to OkHttpLogUploader as is.
                logUploadClient = new OkHttpLogUploader(UploadHttpClient.get(), HttpUrl.parse(elkServiceConfig.getServerUrl()));
            }
            if (uploadService == null) {
                // The config getters map by position onto UploadService parameters: access key to
                // appId, secret key to cacheDir, max threads to uploadBatchSize, batch size to
                // retentionDays, timeout to startDelayMillis, retry limit to maxBatchBytes, max
                // attempts to maxRetryCount and interval to retryIntervalMillis.
                uploadService = new UploadService(elkServiceConfig.getAccessKey(), elkServiceConfig.getSecretKey(),
                        elkServiceConfig.getMaxThreads(), elkServiceConfig.getBatchSize(), logUploadClient, elkServiceConfig.getTimeoutMillis(),
                        elkServiceConfig.getRetryLimit(), elkServiceConfig.getMaxAttempts(),elkServiceConfig.getIntervalMillis(), loggerCacheCreator);
            }
            if (handlerThread == null) {
                handlerThread = new HandlerThread("thread-elk-logger");
                handlerThread.start();
            }
            if (scheduler == null) {
                scheduler = new MonitorHandler(handlerThread, uploadService);
            }
            return new ElkLoggerService(scheduler, uploadService, appInfoConfig, elkServiceConfig, loggerCacheCreator, loggingEnabled);
        }

        public ElkLoggerServiceBuilder setAppInfoConfig(CallbackSource appInfoConfig) {
            this.appInfoConfig = appInfoConfig;
            return this;
        }

        public ElkLoggerServiceBuilder setElkServiceConfig(AppConfig elkServiceConfig) {
            this.elkServiceConfig = elkServiceConfig;
            return this;
        }

    }

}
