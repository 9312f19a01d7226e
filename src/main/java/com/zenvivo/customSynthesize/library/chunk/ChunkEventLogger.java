/*
 * Formats chunk-pipeline log lines as pipe-separated keys and writes them through TtsLog. Every
 * public method ends in buildChunkKey, either directly with a task id and event, or through
 * buildEventKey, which first splits a combined console tag.
 */
package com.zenvivo.customSynthesize.library.chunk;

import tts.TtsLog;

public final class ChunkEventLogger {
    public static void logInfoEvent(String consoleTag, String message) {
        TtsLog.debug(buildEventKey(consoleTag, message));
    }

    public static void logInfoChunkEvent(String taskId, String event, String message) {
        TtsLog.debug(buildChunkKey(taskId, event, message));
    }

    public static void logErrorEvent(String consoleTag, String message) {
        TtsLog.error(buildEventKey(consoleTag, message));
    }

    public static void logErrorChunkEvent(String taskId, String event, String message) {
        TtsLog.error(buildChunkKey(taskId, event, message));
    }

    /**
     * The Warn methods write at TtsLog.info and the Debug methods at TtsLog.warn, so level names
     * here do not match the TtsLog call.
     */
    public static void logWarnEvent(String consoleTag, String message) {
        TtsLog.info(buildEventKey(consoleTag, message));
    }

    public static void logWarnChunkEvent(String taskId, String event, String message) {
        TtsLog.info(buildChunkKey(taskId, event, message));
    }

    public static void logDebugEvent(String consoleTag, String message) {
        TtsLog.warn(buildEventKey(consoleTag, message));
    }

    public static void logDebugChunkEvent(String taskId, String event, String message) {
        TtsLog.warn(buildChunkKey(taskId, event, message));
    }

    // Splits "taskId_event" tags; tags without a usable '_' are logged as "EVENT"
    private static String buildEventKey(String consoleTag, String message) {
        // A null tag becomes empty, which fails the split test and is logged as task "" with event
        // EVENT.
        String safeTag = nullToEmpty(consoleTag);
        int tagIndex = safeTag.indexOf('_');
        // Needs an underscore that is neither first nor last, and splits at the first one:
        // "run_7_done" gives task "run" and event "7_done", while "_x" or "x_" fall through.
        if (tagIndex > 0 && tagIndex < safeTag.length() - 1) {
            String taskId = safeTag.substring(0, tagIndex);
            String suffix = safeTag.substring(tagIndex + 1);
            return buildChunkKey(taskId, suffix, message);
        }
        return buildChunkKey(safeTag, "EVENT", message);
    }

    private static String buildChunkKey(String taskId, String event, String message) {
        // Produces "TTS_CHUNK|task|event|message" with nulls as empty fields, so (null, "START",
        // "ok") becomes "TTS_CHUNK||START|ok"; no field is escaped, so a '|' inside the message
        // reads as an extra field.
        return "TTS_CHUNK|"
            + nullToEmpty(taskId)
            + "|"
            + nullToEmpty(event)
            + "|"
            + nullToEmpty(message);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
