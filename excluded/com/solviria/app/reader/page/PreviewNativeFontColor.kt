/*
 * Passes the given color to the cached-background reapply action rather than to a font-specific
 * action.
 */
package com.solviria.app.reader.page

internal fun NativeReaderFragment.previewNativeFontColor(color: Int) {
    reapplyCachedBackgroundAction(color)
}
