/*
 * Lists the shelf sort orders, each with its stored integer and a title string. Unknown integers
 * fall back to RECENT_READ. READ_PROGRESS and READ_PROGRESS_ASC share the same title, so the title
 * alone cannot tell the two progress orders apart.
 */
package com.solviria.app.page.home.uistate

import com.solviria.app.resource.R

enum class ShelvesSortType(val value: Int, val titleRes: Int) {
    RECENT_READ(0, R.string.str_shelf_recent_time),
    RECENT_IMPORT(1, R.string.str_shelf_add_date),
    READ_PROGRESS(2, R.string.str_shelf_progress),
    BOOK_TITLE(3, R.string.str_shelf_a_to_z),
    BOOK_TITLE_DESC(4, R.string.str_shelf_z_to_a),
    READ_PROGRESS_ASC(5, R.string.str_shelf_progress),
    ;

    companion object {
        private val DEFAULT = RECENT_READ

        /**
         * Looks up the entry whose value matches, e.g. fromValue(3) returns BOOK_TITLE, and
         * fromValue(9) returns the default.
         */
        fun fromValue(value: Int): ShelvesSortType {
            return entries.firstOrNull { it.value == value } ?: default()
        }

        fun default(): ShelvesSortType {
            return DEFAULT
        }
    }
}
