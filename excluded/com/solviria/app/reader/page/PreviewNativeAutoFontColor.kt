/*
 * Forwards the automatic font color preview straight to the fragment's preview action, with no
 * arguments.
 */
package com.solviria.app.reader.page

internal fun NativeReaderFragment.previewNativeAutoFontColor() {
    previewNativeAutoFontColorAction()
}
