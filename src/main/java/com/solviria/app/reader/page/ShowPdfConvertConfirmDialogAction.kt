/*
 * Wraps a ReaderViewModel as a no-argument function that calls showPdfConvertConfirmDialog.
 */
package com.solviria.app.reader.page

private class ShowPdfConvertConfirmDialogAction(
    private val receiver: ReaderViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.showPdfConvertConfirmDialog()
    }
}
