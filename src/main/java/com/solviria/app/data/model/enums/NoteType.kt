/*
 * Integer-coded note kinds, each carrying a desc string.
 */
package com.solviria.app.data.model.enums

/**
 * 笔记类型
 */
enum class NoteType(val value: Int, val desc: String) {
    UNKNOWN(0, "unknown"),
    UNDERLINE(1, "underline"),
    NOTE(2, "note");

    companion object {
        /**
         * Null or unmatched codes, for example 5, give UNKNOWN.
         */
        fun from(value: Int?): NoteType = entries.find { it.value == value } ?: UNKNOWN
    }
}
