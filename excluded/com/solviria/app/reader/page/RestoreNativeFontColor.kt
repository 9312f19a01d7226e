/*
 * Delegates the native font color restore to the fragment's restore action, with no arguments.
 */
package com.solviria.app.reader.page

internal fun NativeReaderFragment.restoreNativeFontColor() {
    restoreNativeFontColorAction()
}
