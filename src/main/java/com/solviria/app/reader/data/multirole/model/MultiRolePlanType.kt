/*
 * Parses plan-type strings case-insensitively after trimming, defaulting to NONE.
 */
package com.solviria.app.reader.data.multirole.model

/**
 * Plan type.
 */
enum class MultiRolePlanType(val value: String) {
    NONE("NONE"),
    ROLES("ROLES"),
    SMART("SMART"),
    CUSTOM("CUSTOM"),
    ;

    companion object {
        fun fromValue(value: String?): MultiRolePlanType {
            val normalized = value?.trim().orEmpty()
            // Any unmatched or null input yields NONE, while "Smart" yields SMART.
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) } ?: NONE
        }
    }
}
