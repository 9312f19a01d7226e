/*
 * Maps a default cover drawable id to the color resource for text drawn on that cover: black for
 * covers 1, 3 and 5, and white for every other id, unknown ones included.
 */
package com.solviria.app.reader.utils

import com.solviria.app.reader.R

fun Int.resolveTextColor(): Int {
    return when (this) {
        R.drawable.default_cover_1,
        R.drawable.default_cover_3,
        R.drawable.default_cover_5 -> com.solviria.app.core.R.color.core_color_black

        R.drawable.default_cover_2,
        R.drawable.default_cover_4,
        R.drawable.default_cover_6,
        R.drawable.default_cover_7 -> com.solviria.app.core.R.color.core_color_text_white

        else -> com.solviria.app.core.R.color.core_color_text_white
    }
}
