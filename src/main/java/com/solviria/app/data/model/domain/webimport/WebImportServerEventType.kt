/*
 * Resolves event labels to constants by comparing them, case-insensitively, with each constant's
 * value string.
 */
package com.solviria.app.data.model.domain.webimport

enum class WebImportServerEventType(val value: String) {
    SESSION_CREATED("SESSION_CREATED"),
    PAIRING_CODE_REFRESHED("PAIRING_CODE_REFRESHED"),
    WEB_BOUND("WEB_BOUND"),
    TRANSFER_CREATED("TRANSFER_CREATED"),
    UPLOAD_PROGRESS("UPLOAD_PROGRESS"),
    FILE_READY("FILE_READY"),
    TRANSFER_FAILED("TRANSFER_FAILED"),
    SESSION_EXPIRED("SESSION_EXPIRED"),
    SESSION_CLOSED("SESSION_CLOSED"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun fromValue(value: String): WebImportServerEventType {
            // For example, "file_ready" becomes FILE_READY, while an unmatched label like "PING"
            // falls back to UNKNOWN.
            val normalized = value.uppercase()
            // Scans a fresh values() array in declaration order on every call.
            return values().firstOrNull { it.value == normalized } ?: UNKNOWN
        }
    }
}
