/*
 * Maps the all-books page layout (grid or list) to and from the integer stored for it.
 */
package com.solviria.app.page.home.uistate

enum class HomeAllBookDisplayMode(val value: Int) {
    GRID(0),
    LIST(1),
    ;

    companion object {
        private val DEFAULT_DISPLAY_MODE = GRID

        /**
         * Any integer with no matching entry falls back to GRID, so fromValue(7) returns GRID
         * rather than failing.
         */
        fun fromValue(value: Int): HomeAllBookDisplayMode {
            return entries.firstOrNull { it.value == value } ?: default()
        }

        fun default(): HomeAllBookDisplayMode {
            return DEFAULT_DISPLAY_MODE
        }
    }
}
