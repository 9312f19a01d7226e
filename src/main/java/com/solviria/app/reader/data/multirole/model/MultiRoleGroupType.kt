/*
 * Parses group-type strings case-insensitively, treating any unmatched value as OTHER.
 */
package com.solviria.app.reader.data.multirole.model

/**
 * Group type of a role group.
 */
enum class MultiRoleGroupType(val value: String) {
    MAIN("MAIN"),
    MORE("MORE"),
    OTHER("OTHER"),
    ;

    companion object {
        fun fromValue(value: String?): MultiRoleGroupType {
            // Null becomes empty, which matches no entry, while " main " yields MAIN.
            val wanted = value?.trim().orEmpty()
            return entries.firstOrNull { it.value.equals(wanted, ignoreCase = true) } ?: OTHER
        }
    }
}
