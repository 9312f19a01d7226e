/*
 * Maps gender strings to enum entries, defaulting to UNKNOWN when nothing matches.
 */
package com.solviria.app.reader.data.multirole.model

import java.util.Locale

/**
 * Role-level gender.
 */
enum class MultiRoleGender(val value: String) {
    MALE("MALE"),
    FEMALE("FEMALE"),
    UNKNOWN("UNKNOWN"),
    ;

    companion object {
        fun fromValue(value: String?): MultiRoleGender {
            // Locale.US keeps uppercasing independent of the device locale, so " female " becomes
            // FEMALE.
            val normalized = value?.trim()?.uppercase(Locale.US).orEmpty()
            return entries.firstOrNull { it.value == normalized } ?: UNKNOWN
        }
    }
}
