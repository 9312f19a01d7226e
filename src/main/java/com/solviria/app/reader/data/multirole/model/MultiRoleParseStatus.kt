/*
 * Parses parse-status strings into lifecycle states, ignoring surrounding spaces and letter case.
 */
package com.solviria.app.reader.data.multirole.model

/**
 * Parse lifecycle status.
 */
enum class MultiRoleParseStatus(val value: String) {
    NOT_ENABLED("NOT_ENABLED"),
    QUEUED("QUEUED"),
    PROCESSING("PROCESSING"),
    PARTIAL_SUCCESS("PARTIAL_SUCCESS"),
    PARTIAL_RETRY_REQUIRED("PARTIAL_RETRY_REQUIRED"),
    SUCCESS("SUCCESS"),
    FAILED("FAILED"),
    ;

    companion object {
        fun fromValue(value: String?): MultiRoleParseStatus {
            val normalized = value?.trim().orEmpty()
            // Null, blank or unrecognised text falls back to NOT_ENABLED rather than FAILED, and "
            // partial_success" maps to PARTIAL_SUCCESS.
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) } ?: NOT_ENABLED
        }
    }
}
