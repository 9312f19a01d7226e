/*
 * Enumerates failure kinds: sync, upload, enable and refresh steps, plus catch-all Unknown.
 */
package com.solviria.app.reader.tts.multirole

enum class CalveViaErrorType {
    SyncStatusFailed,
    UploadFailed,
    EnableFailed,
    RefreshStatusFailed,
    RefreshPlansFailed,
    Unknown
}
