/*
 * Maps integer voice codes to states and marks IDLE, CLONING and UNKNOWN as needing polling.
 */
package com.solviria.feature.valnetro.api.model

enum class VoiceState(val status: Int) {
    UNKNOWN(-1),
    IDLE(0),
    NORMAL(1),
    CLONING(2),
    FAILED(3),
    PENDING_SAVE(4); //待转存

    fun needPolling(): Boolean = when (this) {
        NORMAL,
        FAILED,
        PENDING_SAVE -> {
            false
        }
        IDLE,
        CLONING,
        UNKNOWN -> {
            true
        }
    }

    companion object {
        /**
         * Null or unmatched codes, for example 7, become UNKNOWN.
         */
        fun fromValue(status: Int?) = entries.firstOrNull { it.status == status } ?: UNKNOWN
    }
}
