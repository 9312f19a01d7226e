/*
 * Returns a lambda that defers handleOnProgressionToastHidden until the caller invokes it.
 */
package com.solviria.app.reader.page

private fun VisualReaderFragment.hidePositionToastImmediatelyAction(): () -> Unit = {
    handleOnProgressionToastHidden()
}
