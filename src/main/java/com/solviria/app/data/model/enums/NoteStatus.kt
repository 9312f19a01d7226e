/*
 * Integer note status; null or unknown codes resolve to NORMAL.
 */
package com.solviria.app.data.model.enums

enum class NoteStatus(val value: Int) {
    DELETED(0),
    NORMAL(1);

    companion object {
        fun from(value: Int?): NoteStatus = NoteStatus.entries.find { it.value == value } ?: NORMAL
    }
}
