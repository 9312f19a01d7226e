package com.solviria.app.reader.page

/**
 * Passes enabled and color unchanged to the same handler the menu uses.
 */
internal fun NativeReaderFragment.applyNativeFontColor(enabled: Boolean, color: Int) {
    applyNativeFontColorFromMenu(enabled, color)
}
