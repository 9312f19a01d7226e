package config;

/**
 * Settings of one monitor upload channel (written from its callers: the upload services, the log
 * buffers and UploadServiceFactory): which kind of log it carries (1 error, 2 metric), how often it
 * uploads, where and how long the log caches are kept, and how failed uploads are retried.
 */
public class UploadConfig {

    public static final int TYPE_ERROR = 1;
    public static final int TYPE_METRIC = 2;

    private final String appId;
    private final int uploadType;
    private final String cacheDir;
    /** 60_000 ms is one minute. */
    private long uploadInterval = 60_000L;
    /** Logs in the current cache that trigger an upload at once. */
    private int uploadThreshold = 50;
    private int retryCount = 3;
    private long retryDelay = 5_000L;
    /** 604_800_000 ms is seven days. */
    private long cacheMaxAge = 604_800_000L;
    private int cacheMaxCount = 100;
    /** Digest of the user/base info that the uploads of this channel carry. */
    private String bufferConfig = "";

    public UploadConfig(String appId, int uploadType, String cacheDir) {
        this.appId = appId;
        this.uploadType = uploadType;
        this.cacheDir = cacheDir;
    }

    public String getAppId() { return appId; }
    public int getUploadType() { return uploadType; }
    public String getCacheDir() { return cacheDir; }
    public long getUploadInterval() { return uploadInterval; }
    public int getUploadThreshold() { return uploadThreshold; }
    public int getRetryCount() { return retryCount; }
    public long getRetryDelay() { return retryDelay; }
    public long getCacheMaxAge() { return cacheMaxAge; }
    public int getCacheMaxCount() { return cacheMaxCount; }
    public String getBufferConfig() { return bufferConfig; }

    public void setUploadInterval(long uploadInterval) { this.uploadInterval = uploadInterval; }
    public void setUploadThreshold(int uploadThreshold) { this.uploadThreshold = uploadThreshold; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public void setRetryDelay(long retryDelay) { this.retryDelay = retryDelay; }
    public void setCacheMaxAge(long cacheMaxAge) { this.cacheMaxAge = cacheMaxAge; }
    public void setCacheMaxCount(int cacheMaxCount) { this.cacheMaxCount = cacheMaxCount; }
    public void setBufferConfig(String bufferConfig) { this.bufferConfig = bufferConfig; }
}
