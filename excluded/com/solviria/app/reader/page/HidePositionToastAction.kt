/*
 * Wraps handleOnProgressionToastHidden in a lambda so it runs only when invoked.
 */
package com.solviria.app.reader.page

private fun VisualReaderFragment.hidePositionToastAction(): () -> Unit = {
    handleOnProgressionToastHidden()
}
