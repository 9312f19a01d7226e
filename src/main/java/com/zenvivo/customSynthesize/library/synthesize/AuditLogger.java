/*
 * Writes one-line audit records for packets, pauses and stops, each to both the SDK's debug log
 * and its system log file under an "audit: " prefix, through one lazily made instance.
 */
package com.zenvivo.customSynthesize.library.synthesize;

import android.content.Context;

import tts.TtsLog;
import tts2.TtsFileUtils;

/**
 * Audit trail of the speakers (enabled by ChunkConfig.isAuditLoggerEnabled / isReportEnabled):
 * received packets, pauses and stops go to the SDK's log file.
 */
public class AuditLogger {
    private static volatile AuditLogger instance;
    private final Context context;

    private AuditLogger(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return that instance whatever they pass.
     */
    public static AuditLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (AuditLogger.class) {
                if (instance == null) {
                    instance = new AuditLogger(context);
                }
            }
        }
        return instance;
    }

    public void onPacket(String utteranceId, byte[] data) {
        // Logs the byte count, not the data; null data counts as 0 bytes.
        record("packet id=" + utteranceId + " bytes=" + (data == null ? 0 : data.length));
    }

    public void onPause() {
        record("pause");
    }

    public void onStop() {
        record("stop");
    }

    private void record(String line) {
        TtsLog.debug("audit: " + line);
        TtsFileUtils.writeSysLog("audit: " + line);
    }
}
