package com.solviria.app.reader.page.bean

/**
 * Whether the reader is read (pages on screen) or listened to (read aloud). [value] is what the
 * preferences store; an unknown or missing stored value reads as [READ].
 */
enum class ReadingMode(val value: Int) {
    READ(0),
    LISTEN(1);

    companion object {
        fun fromValue(value: Int?): ReadingMode = entries.firstOrNull { it.value == value } ?: READ
    }
}
