/*
 * Lists highlight style kinds, each pairing an integer value with a text label; DEFAULT is
 * UNKNOWN.
 */
package com.solviria.app.reader.page.note.enums

enum class HighlightStyle(
    val value: Int,
    val desc: String,
) {
    UNKNOWN(0, "unknown"),
    UNDERLINE(1, "underline"),
    NOTE(2, "note");

    companion object {
        val DEFAULT = UNKNOWN
    }
}
