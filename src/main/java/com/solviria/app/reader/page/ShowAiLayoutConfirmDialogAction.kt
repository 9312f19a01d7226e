/*
 * Wraps a ReaderViewModel as a no-argument function that calls showAiLayoutConfirmDialog.
 */
package com.solviria.app.reader.page

private class ShowAiLayoutConfirmDialogAction(
    private val receiver: ReaderViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.showAiLayoutConfirmDialog()
    }
}
