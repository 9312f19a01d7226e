/*
 * Maps a string's hash code to one of seven bundled default cover drawables, so equal strings
 * always get the same cover.
 */
package com.solviria.app.reader.utils

import com.solviria.app.reader.R

fun Int.absValue(): Int = if (this < 0) -this else this

fun String.defaultCoverFor(): Int {
    val total = 7
    // Example: a hash code of 15 gives 15 % 7 + 1 = 2.
    val index = (this.hashCode().absValue() % total) + 1
    return when (index) {
        1 -> R.drawable.default_cover_1
        2 -> R.drawable.default_cover_2
        3 -> R.drawable.default_cover_3
        4 -> R.drawable.default_cover_4
        5 -> R.drawable.default_cover_5
        6 -> R.drawable.default_cover_6
        7 -> R.drawable.default_cover_7
        else -> R.drawable.default_cover_1
    }
}
