/*
 * Calls clearNavigatorSelection on the fragment, and Kotlin resolves a same-named member function
 * before this extension.
 */
package com.solviria.app.reader.page

internal fun NativeReaderFragment.clearNavigatorSelection() {
    this.clearNavigatorSelection()
}
