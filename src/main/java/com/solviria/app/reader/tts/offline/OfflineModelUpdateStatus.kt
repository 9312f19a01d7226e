/*
 * Lifecycle states that a stored offline model update action can hold.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
enum class OfflineModelUpdateStatus {
    RUNNING,
    SUCCEEDED,
    FAILED,
    INTERRUPTED,
}
