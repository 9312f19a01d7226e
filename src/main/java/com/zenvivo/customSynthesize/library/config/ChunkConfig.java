/*
 * Holds the settings as one lazily created instance shared by all callers through getInstance.
 * Setters store values as given, except the string setters, which turn null into an empty string
 * so every string getter returns non-null. Two values are derived rather than stored as given:
 * getRetryDelayMs computes each retry wait from the base and the cap, and setPlaySpeed builds the
 * PlaybackParams that getPlaybackParams returns. getIp and getForceNonStream are second names for
 * host and forceNonStreamMode.
 */
package com.zenvivo.customSynthesize.library.config;

import android.media.PlaybackParams;

/**
 * Process-wide settings of the speech synthesis client: the speech gateway endpoint, the voice and
 * language sent with each request, chunking targets, playback speed and the logging switches.
 * One shared instance; the app writes it through TtsSdkConfigurator and the session, chunk and
 * player classes read it.
 */
public class ChunkConfig {

    /**
     * Volatile so that a thread which sees a non-null reference also sees a fully built object in
     * the double-checked getInstance.
     */
    private static volatile ChunkConfig instance;

    /**
     * The first check skips locking once the instance exists; the second, under the class lock,
     * keeps two threads that both saw null from each making one.
     */
    public static ChunkConfig getInstance() {
        if (instance == null) {
            synchronized (ChunkConfig.class) {
                if (instance == null) {
                    instance = new ChunkConfig();
                }
            }
        }
        return instance;
    }

    /**
     * String defaults are empty rather than null, matching what the setters store for null.
     */
    private String host = "";
    /**
     * Port stays 0 until setPort is called.
     */
    private int port;
    private String userId = "";
    private String language = "";
    private String modelNumber = "";
    private String model = "";
    private String engineName = "";
    private String logRootPath = "";
    /** 0: WAV, 1: MP3. */
    private int audioType;
    /** 0: raw PCM, 1: PCM with a 4-byte header. */
    private int audioFormat;
    /**
     * Kept as ints and returned unchanged; this class gives no meaning to their values.
     */
    private int enableEmotion;
    private int forceNonStreamMode;
    private int endSilence;
    private boolean autoPlay;
    private boolean longTextMode;
    private boolean proxyEnabled;
    /**
     * Streaming is the only boolean switch on by default; every other one starts false.
     */
    private boolean stream = true;
    private boolean directResultMode;
    private boolean keepAudioFiles;
    private boolean debugEnabled;
    private boolean logEnabled;
    private boolean reportEnabled;
    private boolean auditLoggerEnabled;
    private boolean highlightLogEnabled;
    /**
     * highlightLogIntervalMs, progressInterval and progressIntervalMs have getters but no setters
     * here, so readers always get 1000 ms, 100 and 100 ms.
     */
    private long highlightLogIntervalMs = 1000L;
    private int progressInterval = 100;
    private long progressIntervalMs = 100L;
    /**
     * Defaults are 120 characters and 60 words; setTargetChars and setTargetWords replace them
     * unchecked.
     */
    private int targetChars = 120;
    private int targetWords = 60;
    private int maxQueuedChunks = 3;
    /**
     * Retry defaults are up to 3 retries, 350 ms per attempt and never more than 5000 ms; only the
     * count has a setter.
     */
    private int maxRetryCount = 3;
    private long retryBaseDelayMs = 350L;
    private long maxRetryDelayMs = 5000L;
    /**
     * playSpeed starts at 1.0 while playbackParams starts null; the two are set together, and only
     * in setPlaySpeed.
     */
    private float playSpeed = 1.0f;
    private PlaybackParams playbackParams;
    /**
     * Chunked synthesis by default.
     */
    private SynthesizeMode synthesizeMode = SynthesizeMode.CHUNK;

    public String getHost() { return host; }
    /**
     * A null host becomes an empty string, so getHost and getIp never return null.
     */
    public void setHost(String host) { this.host = host == null ? "" : host; }
    /** The gateway address the socket connects to; the same value as {@link #getHost()}. */
    public String getIp() { return host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId == null ? "" : userId; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language == null ? "" : language; }
    public String getModelNumber() { return modelNumber; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber == null ? "" : modelNumber; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model == null ? "" : model; }
    public String getEngineName() { return engineName; }
    public void setEngineName(String engineName) { this.engineName = engineName == null ? "" : engineName; }
    public String getLogRootPath() { return logRootPath; }
    public void setLogRootPath(String logRootPath) { this.logRootPath = logRootPath == null ? "" : logRootPath; }
    public int getAudioType() { return audioType; }
    public void setAudioType(int audioType) { this.audioType = audioType; }
    public int getAudioFormat() { return audioFormat; }
    public void setAudioFormat(int audioFormat) { this.audioFormat = audioFormat; }
    public int getEnableEmotion() { return enableEmotion; }
    public void setEnableEmotion(int enableEmotion) { this.enableEmotion = enableEmotion; }
    public int getForceNonStreamMode() { return forceNonStreamMode; }
    public void setForceNonStreamMode(int forceNonStreamMode) { this.forceNonStreamMode = forceNonStreamMode; }
    /** The value sent as the request's forceNonStream field. */
    public int getForceNonStream() { return forceNonStreamMode; }
    public int getEndSilence() { return endSilence; }
    public void setEndSilence(int endSilence) { this.endSilence = endSilence; }
    public boolean isAutoPlay() { return autoPlay; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    public boolean isLongTextMode() { return longTextMode; }
    public void setLongTextMode(boolean longTextMode) { this.longTextMode = longTextMode; }
    public boolean isProxyEnabled() { return proxyEnabled; }
    public void setProxyEnabled(boolean proxyEnabled) { this.proxyEnabled = proxyEnabled; }
    public boolean isStream() { return stream; }
    public void setStream(boolean stream) { this.stream = stream; }
    public boolean isDirectResultMode() { return directResultMode; }
    public void setDirectResultMode(boolean directResultMode) { this.directResultMode = directResultMode; }
    public boolean isKeepAudioFiles() { return keepAudioFiles; }
    public void setKeepAudioFiles(boolean keepAudioFiles) { this.keepAudioFiles = keepAudioFiles; }
    public boolean isDebugEnabled() { return debugEnabled; }
    public void setDebugEnabled(boolean debugEnabled) { this.debugEnabled = debugEnabled; }
    public boolean isLogEnabled() { return logEnabled; }
    public void setLogEnabled(boolean logEnabled) { this.logEnabled = logEnabled; }
    public boolean isReportEnabled() { return reportEnabled; }
    public void setReportEnabled(boolean reportEnabled) { this.reportEnabled = reportEnabled; }
    public boolean isAuditLoggerEnabled() { return auditLoggerEnabled; }
    public void setAuditLoggerEnabled(boolean auditLoggerEnabled) { this.auditLoggerEnabled = auditLoggerEnabled; }
    public boolean isHighlightLogEnabled() { return highlightLogEnabled; }
    public void setHighlightLogEnabled(boolean highlightLogEnabled) { this.highlightLogEnabled = highlightLogEnabled; }
    public long getHighlightLogIntervalMs() { return highlightLogIntervalMs; }
    public int getProgressInterval() { return progressInterval; }
    public long getProgressIntervalMs() { return progressIntervalMs; }
    public int getTargetChars() { return targetChars; }
    public void setTargetChars(int targetChars) { this.targetChars = targetChars; }
    public int getTargetWords() { return targetWords; }
    public void setTargetWords(int targetWords) { this.targetWords = targetWords; }
    public int getMaxQueuedChunks() { return maxQueuedChunks; }
    public void setMaxQueuedChunks(int maxQueuedChunks) { this.maxQueuedChunks = maxQueuedChunks; }
    public int getMaxRetryCount() { return maxRetryCount; }
    public void setMaxRetryCount(int maxRetryCount) { this.maxRetryCount = maxRetryCount; }

    /** Wait before the given retry (1-based): the base delay times the attempt, capped. */
    public long getRetryDelayMs(int attempt) {
        // Attempts below 1 count as 1: with the defaults, attempt 0 or 1 waits 350 ms and attempt
        // 3 waits 1050 ms.
        long delay = retryBaseDelayMs * Math.max(1, attempt);
        // The cap applies last, so attempt 15 (5250 ms) or any higher attempt waits 5000 ms.
        return Math.min(delay, maxRetryDelayMs);
    }

    public float getPlaySpeed() { return playSpeed; }

    /** Stores the speed and the playback params that carry it to the player. */
    public void setPlaySpeed(float playSpeed) {
        // Any float is stored; PlaybackParams.setSpeed returns the same params object, so the
        // stored instance already carries the speed.
        this.playSpeed = playSpeed;
        // Each call makes a new PlaybackParams, so a holder of an earlier one does not see later
        // speeds.
        this.playbackParams = new PlaybackParams().setSpeed(playSpeed);
    }

    /** Null until a speed has been set. */
    public PlaybackParams getPlaybackParams() { return playbackParams; }

    public SynthesizeMode getSynthesizeMode() { return synthesizeMode; }
    /**
     * Stored as given, null included; getSynthesizeMode returns whatever was last set.
     */
    public void setSynthesizeMode(SynthesizeMode synthesizeMode) { this.synthesizeMode = synthesizeMode; }
}
