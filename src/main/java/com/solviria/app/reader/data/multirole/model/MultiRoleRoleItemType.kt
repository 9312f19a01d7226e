/*
 * Lists the kinds of role item with their string values, and parses such strings back into
 * entries, ignoring case and surrounding spaces.
 */
package com.solviria.app.reader.data.multirole.model

/**
 * 角色项类型。
 */
enum class MultiRoleRoleItemType(val value: String) {
    CHARACTER("CHARACTER"),
    NARRATOR("NARRATOR"),
    COMMON_MALE("COMMON_MALE"),
    COMMON_FEMALE("COMMON_FEMALE");

    companion object {
        fun fromValue(value: String?): MultiRoleRoleItemType {
            val normalized = value?.trim()
            // Null or unmatched input falls back to CHARACTER.
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) } ?: CHARACTER
        }
    }
}
