/*
 * Holds the settings used to start analytics reporting. A log sink and an environment are required
 * and fixed at construction, so every instance carries both. Three tunable values start at
 * defaults, and callers can change them through setters. Public static limits on pending data,
 * batch size, send attempts, event age and retry timing can be read without an instance.
 */
package com.solviria.mid.elk.model;

import app.log.TaggedLogger;

import com.solviria.app.core.env.Environment;

import java.io.Serializable;

public class AnalyticsInitParams implements Serializable{

    private static final long serialVersionUID = -7368471286614839352L;

    private static final int DEFAULT_MIN_DATA_SIZE_TO_UPLOAD = 10;
    private static final int DEFAULT_MAX_DATA_SIZE_IN_MEMORY = 100;
    /**
     * 3 * 1000 gives a default delay of 3000 ms.
     */
    private static final long DEFAULT_EVENT_REPORT_DELAY = 3 * 1000;

    /**
     * 10 * 1024 * 1024 is 10,485,760 bytes.
     */
    public static final long MAX_PENDING_JSON_BYTES = 10 * 1024 * 1024;
    /**
     * 256 * 1024 is 262,144 bytes.
     */
    public static final long MAX_BATCH_JSON_BYTES = 256 * 1024;
    public static final int MAX_BATCH_EVENT_COUNT = 100;
    public static final int MAX_SEND_ATTEMPTS = 6;
    /**
     * The 7L literal makes the product long arithmetic; the result is 604,800,000 ms, which is
     * seven days.
     */
    public static final long MAX_EVENT_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    public static final long RETRY_BASE_DELAY_MS = 2 * 1000;
    /**
     * 30 * 60 * 1000 is 1,800,000 ms, thirty minutes.
     */
    public static final long RETRY_COOLDOWN_MS = 30 * 60 * 1000;

    private final Environment environment;
    private int uploadDataMinCount = DEFAULT_MIN_DATA_SIZE_TO_UPLOAD;
    private int maxDataSizeInMemory = DEFAULT_MAX_DATA_SIZE_IN_MEMORY;
    private long eventReportDelay = DEFAULT_EVENT_REPORT_DELAY;

    private TaggedLogger.LogSink logHandler;

    /**
     * Each argument is checked before any field is set, and the NullPointerException message names
     * whichever one is missing.
     */
    public AnalyticsInitParams(TaggedLogger.LogSink logHandler, Environment environment) {
        if (logHandler == null) {
            throw new NullPointerException("logHandler is null");
        }

        if (environment == null) {
            throw new NullPointerException("environment is null");
        }

        this.logHandler = logHandler;
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public long getEventReportDelay() {
        return eventReportDelay;
    }

    public TaggedLogger.LogSink getLogHandler() {
        return logHandler;
    }

    @Deprecated
    public int getMaxDataSizeInMemory() {
        return maxDataSizeInMemory;
    }

    public int getUploadDataMinCount() {
        return uploadDataMinCount;
    }

    public void setEventReportDelay(long eventReportDelay) {
        this.eventReportDelay = eventReportDelay;
    }

    @Deprecated
    public void setMaxDataSizeInMemory(int maxDataSizeInMemory) {
        this.maxDataSizeInMemory = maxDataSizeInMemory;
    }

    public void setUploadDataMinCount(int uploadDataMinCount) {
        this.uploadDataMinCount = uploadDataMinCount;
    }

    @Override
    public String toString() {
        // The log sink is left out; only the environment and the three tunable values are printed.
        return "AnalyticsInitParams{" +
                "environment=" + environment +
                ", uploadDataMinCount=" + uploadDataMinCount +
                ", maxDataSizeInMemory=" + maxDataSizeInMemory +
                ", eventReportDelay=" + eventReportDelay +
                '}';
    }
}
