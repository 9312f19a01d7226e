/*
 * Holds credentials, the server address and numeric limits; only the access key, secret key and
 * server URL have setters, so every instance keeps the numeric defaults set on the fields.
 */
package config;

public class AppConfig {

    /**
     * The string fields stay null until their setters are called.
     */
    private String accessKey;
    private String serverUrl;
    /**
     * maxThreads and batchSize both start at 100; retryLimit is 10 while maxAttempts is 3, two
     * separate values read through separate getters.
     */
    private int maxThreads = 100;
    private int batchSize = 100;
    private String secretKey;
    private long expireMillis = 172800000L;
    private long timeoutMillis = 60_000L;
    private int retryLimit = 10;
    private int maxAttempts = 3;
    private long intervalMillis = 1000L;

    public String getAccessKey() { return this.accessKey; }
    public String getSecretKey() { return this.secretKey; }
    public int getBatchSize() { return this.batchSize; }

    public int getMaxThreads() { return this.maxThreads; }
    public int getMaxAttempts() { return this.maxAttempts; }
    public long getIntervalMillis() { return this.intervalMillis; }
    public String getServerUrl() { return this.serverUrl; }
    public long getTimeoutMillis() { return this.timeoutMillis; }
    public int getRetryLimit() { return this.retryLimit; }

    public void setAccessKey(String accessKey) { this.accessKey = accessKey; }
    public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
}
