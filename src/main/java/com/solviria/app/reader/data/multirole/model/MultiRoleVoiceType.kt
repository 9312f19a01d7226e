/*
 * Voice source types whose string form is used to match incoming values.
 */
package com.solviria.app.reader.data.multirole.model

/**
 * 音色来源类型（多角色专用）。
 */
enum class MultiRoleVoiceType(val value: String) {
    PUBLIC("PUBLIC"),
    CLONE("CLONE");

    companion object {
        fun fromValue(value: String?): MultiRoleVoiceType {
            val normalized = value?.trim()
            // Trimmed, case-insensitive match: " clone " gives CLONE; null or unknown gives
            // PUBLIC.
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) } ?: PUBLIC
        }
    }
}
